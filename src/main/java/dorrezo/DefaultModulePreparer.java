package dorrezo;

import dttvfields.Field;

import dttvmodules.Module;

import dttvracks.Rack;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import remotecmds.Communicator;
import remotecmds.FieldsOperationPreparer;

/**
 * Implementa el comportamiento estándar por defecto para la preparación de las
 * fases de paso de campos de un módulo DTTV.
 *
 */
public class DefaultModulePreparer
	implements FieldsOperationPreparer
{
	/**Tipos de features cuyos campos se pasan en la segunda fase de escritura.*/
	private final static int[]
		SECOND_PHASE_WRITE_FEAT_TYPES =
		{
			9,
			20,
			13
		}; //SECOND_PHASE_WRITE_FEAT_TYPES

	/**Módulo cuyos campos son gestionados mediante esta instancia.*/
	protected Module 
					_module;

	protected Communicator
					_communicator;

	/**
	 * Null means no operation is open. openFieldsOperation refuses to start while it is set.
	 */
	protected Rack.FIELDS_OPERATION_E
					_ope;

	/**
	 * Index of the next phase to prepare. It only advances when a phase was actually produced.
	 */
	protected int	_fieldsOperationPhase;

	/**Timestamp de la fase de paso de campos anterior.
	 * -1 si no se ha producido ninguna todavía.*/
	protected long 	_prevPhaseTs;

	/**
	 * _extractedFlds is reused across phases, so the list handed out by one phase is cleared by
	 * the next call.
	 */
	protected List<Field>
		_extractedFlds = new ArrayList<Field>(),
		_pendingFlds = null;

	/**Constructor.
	 * @param module Módulo cuyo paso de campos es gestionado.
	 * @throw NullPointerException si no se ha suministrado el módulo. */
	public DefaultModulePreparer(Module module)
	{
		if (null == module) throw new NullPointerException();

		_module = module;
		_communicator = null;
		_ope = null;
	} //DefaultModulePreparer

	/*Implementación de la interfaz FieldsOperationPreparer*/

	public void setCommunicator(Communicator communicator)
	{
		_communicator = communicator;
	} //setCommunicator

	public void openFieldsOperation(Rack.FIELDS_OPERATION_E ope)
	{

		// Only one operation may be open at a time, so closeFieldsOperation must run before the
		// next open.
		if (null != _ope) throw new IllegalStateException();

		_ope = ope;
		_prevPhaseTs = -1;
		_fieldsOperationPhase = 0;

	} //openFieldsOperation

	public List<Field> prepareFieldsOperationPhase(List<Field> pendingFields,
												   List<Field> failedFlds) 
			throws SocketTimeoutException, RemoteException, 
				   IOException, ParseException
	{
		boolean	hasPhase,
				failed = true;

		if (null == _ope) throw new IllegalStateException();

		_pendingFlds = pendingFields;
		_extractedFlds.clear();

		try
		{
			
			switch(_ope)
			{
			case READ:
				hasPhase = manageReadPhases();
			break;
			case WRITE:
				hasPhase = manageWritePhases();
			break;

			default:
				throw new RuntimeException();
			} //switch

			// Stamped when the phase is handed out. The next phase's delay counts from here, not
			// from when the caller finished passing the fields.
			_prevPhaseTs = System.currentTimeMillis();
			failed = false;

			// No more phases: null signals the end and the phase counter stays put.
			if (!hasPhase) return null;

			_fieldsOperationPhase++;

			return _extractedFlds;
		}
		finally
		{
			// This runs on success and failure alike, so extracted fields always leave the pending
			// list. On an exception they go to failedFlds instead.
			pendingFields.removeAll(_extractedFlds);

			if (failed) failedFlds.addAll(_extractedFlds);
		}
	} //prepareFieldsOperationPhase

	public void closeFieldsOperation()
	{
		_ope = null;
	} //closeFieldsOperation

	protected boolean manageReadPhases() throws SocketTimeoutException, RemoteException, 
			   									IOException, ParseException
	{
		boolean hasPhase = true;

		switch(_fieldsOperationPhase)
		{
		case 0:
			extractFldsForDynFeatsCreation();
		break;

		case 1:
			extractAllFlds();
		break;

		default:
			hasPhase = false;
		} //switch

		return hasPhase;  
	} //manageReadPhases

	protected boolean manageWritePhases() throws SocketTimeoutException, RemoteException, 
			   									 IOException, ParseException
	{
		boolean hasPhase = true;

		switch(_fieldsOperationPhase)
		{
		// Write order is every feature type except 9, 20 and 13 first, then those three types,
		// then whatever is still pending.
		case 0:
			extractFields(null,
						  SECOND_PHASE_WRITE_FEAT_TYPES,
						  false);
		break;

		case 1:
			extractFields(SECOND_PHASE_WRITE_FEAT_TYPES,
						  null,
						  false);

			// Pause only if this phase has something to pass, keeping at least 1000 ms after the
			// previous phase.
			if (!_extractedFlds.isEmpty()) delayFromPrevPhase(1000);
		break;

		case 2:
				extractAllFlds();

			if (!_extractedFlds.isEmpty()) delayFromPrevPhase(1000);
		break;
 
		default:
			hasPhase = false;
		} //switch

		return hasPhase;  
	} //manageWritePhases

	/**Extrae todos los campos pendientes de pasar del módulo.*/
	protected void extractAllFlds()
	{
		for (Field fld : _module.getFields(null, null, null))
		{
			if (_pendingFlds.contains(fld)) _extractedFlds.add(fld);
		} //for
	} //extractAllFlds

	/**Extrae los campos pendientes de pasar del módulo necesarios para la creación de features dinámicas.*/
	protected void extractFldsForDynFeatsCreation()
	{
		// The owner may return null when no fields are needed, which yields an empty phase.
		Field[]	flds =_module.getOwner().getFieldsForDynFeatsCreation(_module);

		if (null == flds) return;

		for (Field fld : flds)
		{
			if (_pendingFlds.contains(fld)) _extractedFlds.add(fld);
		} //for
	} //extractFldsForDynFeatsCreation

	/**Extrae los campos de un módulo pendientes de paso que cumplan unos filtros determinados.
	 * @param includedFeatTypes Tipos de features a incluir (null=>indiferente).
	 * @param notIncludedFeatTypes Tipos de features a excluir (null=>indiferente).
	 * @param incLinksWOs true si se deben incluir los campos sitos en dynfeats.
	 */
	protected void extractFields(int[] includedFeatTypes,
								 int[] notIncludedFeatTypes,
								 boolean incLinksWOs)
	{
		for (Field fld : _module.getFields(includedFeatTypes,
										   null,
										   notIncludedFeatTypes))
		{
			// Fields on dynamic features are left for a later catch-all phase unless incLinksWOs
			// is set.
			if ((_pendingFlds.contains(fld)) &&
				((incLinksWOs) || (!fld.getOwner().isDynFeat())))
				_extractedFlds.add(fld);
		} //for
	} //extractFields

	/**Si ha pasado poco tiempo desde la última fase de paso de campos, aplica cierta pausa.
	 * @param minPhaseDelay Tiempo de espera mínimo entre fases de paso.
	 */
	protected void delayFromPrevPhase(int minPhaseDelay)
	{
		long msToDelay = minPhaseDelay;

		// Example: with the previous phase 300 ms ago and a 1000 ms minimum, this sleeps 700 ms.
		// With no previous phase (-1) it sleeps the full minimum.
		if (-1 != _prevPhaseTs)
		{
			msToDelay -= (System.currentTimeMillis() - _prevPhaseTs);
			if (0 >= msToDelay) return;
		} //if

		try
		{
			Thread.sleep(msToDelay);
		}
		catch(InterruptedException ex)
		{
			// An interrupt is logged and the rest of the wait is skipped.
			Logger.getLogger(DefaultModulePreparer.class.getName()).
					log(Level.SEVERE, null, ex);
		}
	} //delayFromPrevPhase
} //DefaultModulePreparer
