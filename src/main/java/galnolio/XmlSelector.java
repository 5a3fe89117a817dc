package galnolio;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Clase para seleccionar un fichero XML para abrir o guardar
 * 
 */
public class XmlSelector extends Thread {
	/**
	 * flag para exigir que el fichero seleccionado exista
	 */
	public static final int FLAG_MUST_EXIST = 1;
	/**
	 * flag para pedir confirmacion si el fichero seleccionado ya existe
	 */
	public static final int FLAG_ALERT_IF_EXISTS = 2;
	/**
	 * flag para mostrar el dialogo de guardar en lugar del de abrir
	 */
	public static final int FLAG_SAVE = 4;

	// Atributos
	private int _flags;
	private JFileChooser _fileDlg;
	private boolean _cancel;

	/**
	 * Constructor
	 * 
	 * @param flags Opciones
	 */
	public XmlSelector(int flags) {
		_flags = flags;
	}

	public void cancel() {
		_cancel = true;
		if (null != _fileDlg)
			_fileDlg.cancelSelection();
	}

	/**
	 * Selecciona el fichero y devuelve el File asociado
	 * 
	 * @return File con el fichero o null si se cancel?
	 */
	public File select() {
		return AccessController.doPrivileged(new PrivilegedAction<File>() {
			public File run() {
				_cancel = false;
				_fileDlg = new JFileChooser();
				_fileDlg.addChoosableFileFilter(new FileNameExtensionFilter("*.xml", "xml"));
				_fileDlg.setMultiSelectionEnabled(false);
				_fileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
				boolean again = true;
				// The dialog is shown again when the user refuses to overwrite, or when
				// FLAG_MUST_EXIST is set and the file is missing.
				while (!_cancel && again) {
					int ret;
					if (0 == (FLAG_SAVE & _flags))
						ret = _fileDlg.showOpenDialog(null);
					else
						ret = _fileDlg.showSaveDialog(null);
					// Anything but APPROVE_OPTION counts as a cancel, including ERROR_OPTION.
					if (JFileChooser.APPROVE_OPTION != ret)
						_cancel = true;
					else {
						File f = _fileDlg.getSelectedFile();
						String name = f.getName();
						// With no dot, or only a leading one, ".xml" is added. For example, "rack"
						// becomes "rack.xml" and ".cfg" becomes ".cfg.xml", while "rack.txt" is
						// kept.
						if (0 >= name.lastIndexOf(".")) {
							name = name + ".xml";
							f = new File(f.getParent(), name);
							_fileDlg.setSelectedFile(f);
						}
						// Without FLAG_ALERT_IF_EXISTS an existing file is accepted directly.
						// Otherwise it is accepted only after Yes in the confirm dialog.
						if (_fileDlg.getSelectedFile().exists()) {
							if (0 == (FLAG_ALERT_IF_EXISTS & _flags))
								again = false;
							else if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(null, "The file already existes. Overwrite?", "DTTV Web Control",
									JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE))
								again = false;
						} else if (0 == (FLAG_MUST_EXIST & _flags))
							again = false;
					}
				}
				if (!_cancel)
					return _fileDlg.getSelectedFile();
				return null;
			}
		});
	}
}
