package remotecmds;

import dttvfields.Field;

import dttvracks.Rack;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.List;

/**
 * Prepara las fases de paso de campos de un módulo DTTV.
 *
 */
public interface FieldsOperationPreparer
{
	/**Establece la conexión con el dispositivo.*/
	void setCommunicator(Communicator communicator);

	/**Abre una operación de paso de campos.*/
	void openFieldsOperation(Rack.FIELDS_OPERATION_E ope);

	/**Extrae de los campos pendientes los de la siguiente fase.
	 * @param pendingFields Campos pendientes de pasar.
	 * @param failedFlds Recibe los campos extraídos si la preparación falla.
	 * @return Campos de la fase, o null si no quedan fases.
	 */
	List<Field> prepareFieldsOperationPhase(List<Field> pendingFields, List<Field> failedFlds)
			throws SocketTimeoutException, RemoteException, IOException, ParseException;

	/**Cierra la operación de paso de campos.*/
	void closeFieldsOperation();
} //FieldsOperationPreparer
