package localexecution;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Clase para manejar la ventana del sistema operativo
 * 
 */
public class AppWindow implements WindowListener, KeyListener {
	// Atributos
	private JFrame _w;
	private boolean _closed;
	private JTextArea _logArea;
	private String _waitKeys;
	private Character _waitKeyPressed;
	

	/**
	 * Constructor
	 * 
	 */
	public AppWindow() {
		init();
	}
	
	/**
	 * Inicia los atributos de la clase
	 */
	private void init() {
		_closed = false;
		
		_w = new JFrame(DttvApp.APP_TITTLE);
		
		_logArea = new JTextArea();
		_logArea.setLineWrap(true);
		_logArea.setWrapStyleWord(true);
		_logArea.setEditable(false);
		_logArea.setRows(15);
		_logArea.setColumns(40);
		_w.add(new JScrollPane(_logArea));

		_w.addWindowListener(this);

		_w.pack();
		
		_waitKeys = null;
		_waitKeyPressed = null;
	}
	
	/**
	 * Establece el icono de la ventana
	 * @param iconFile Path del fichero del icono
	 */
	public void setIcon( String iconFile) {
		_w.setIconImage(Toolkit.getDefaultToolkit().getImage(iconFile));
	}
	
	/**
	 * Escribe en la ventana
	 */
	public void log( String s) {
		_logArea.append(s);
		// Moving the caret to the end keeps the latest text in view.
		_logArea.setCaretPosition(_logArea.getDocument().getLength());
	}
	
	/**
	 * Cierra, si no est? cerrada, la ventana
	 *
	 */
	public void close() {
		_w.dispose();
	}
	
	/**
	 * Devuelve el JFrame de la ventana
	 * 
	 * @return JFrame de la ventana
	 */
	public JFrame getJFrame() {
		return _w;
	}
	
	/**
	 * A?ade un KeyListener al area de texto de la ventana
	 * @param l KeyListener de usuario
	 */
	public void addKeyListener( KeyListener l) {
		_logArea.addKeyListener(l);
	}
	
	/**
	 * Elimina un KeyListener del area de texto de la ventana
	 * @param l KeyListener a eliminar
	 */
	public void removeKeyListener( KeyListener l) {
		_logArea.removeKeyListener(l);
	}

	/**
	 * Lee una linea de texto del usario y devuelve la cadena leida
	 * 
	 * @return Cadena leida
	 * @throws InterruptedException Si el thread esper?ndo el teclado es
	 *                              interrupido
	 */
	public synchronized String readInput() throws InterruptedException {
		// text mirrors the area so a backspace can rebuild it. Newline ends the input and is not
		// included in the result. Any other character below space removes the last typed
		// character, if there is one.
		StringBuilder text = new StringBuilder(_logArea.getText());
		StringBuilder sb = new StringBuilder(256);
		while(true) {
			char key = waitKeys(null);
			if ( '\n' == key)
				return sb.toString();
			else if ( ' '<=key) {
				sb.append(key);
				log(Character.toString(key));
				text.append(key);
			} else if ( 0 < sb.length()) {
				// backspace
				sb.deleteCharAt(sb.length()-1);
				text.deleteCharAt(text.length()-1);
				_logArea.setText(text.toString());
			}
		}
	}
	
	/**
	 * Espera a que el usuario pulse una tecla
	 * 
	 * @param keys Cadena con los caracteres que se esperan del usurio, o null si se aceptan todas las teclas
	 * @return tecla pulsada
	 */
	public synchronized char waitKeys( String keys) throws InterruptedException {
		if ( null == keys)
			_waitKeys = null;
		else
			_waitKeys = keys.toUpperCase();
		_waitKeyPressed = null;
		// The window listens to the text area only while waiting. keyTyped stores the key and
		// notifies.
		addKeyListener( this);
		while ( null == _waitKeyPressed) {
			// wait() releases the monitor so keyTyped can enter its synchronized block on the
			// event thread. A closed window, whether closed before or during the wait, ends it
			// with InterruptedException.
			if ( _closed)
				throw new InterruptedException();
			wait();
		}
		removeKeyListener( this);
		return _waitKeyPressed;
	}

	/**
	 * Espera a que el usuario pulse la tecla 'ENTER'
	 */
	public synchronized void waitEnterKey() throws InterruptedException {
		log("Press ENTER to continue\n");
		waitKeys("\n");
	}

	/**
	 * Espera a que se cierre la ventana
	 * 
	 * @throws InterruptedException Si el thread es interrumpido
     */
	public synchronized void waitClose() throws InterruptedException {
		while ( !_closed)
			wait();
	}

	/**
	 * Escribe en el log un texto y una excepci?n 
	 * 
	 * @param msg Texto
	 * @param e Excepci?n
	 */
	public void log(String msg, Exception e) {
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(buff);
		e.printStackTrace(ps);
		log(msg);
		log(buff.toString());
	}
	
	/**
	 * Indica si la ventana est? cerrada
	 * @return <b>true</b>: la ventana ha sido cerrada
	 */
	public boolean isClosed() {
		return _closed;
	}
	
	/**
	 * Establece si es visible o no la ventana
	 * 
	 * @param b
	 *            <b>true</b>: la ventana se muestra
	 */
	public void setVisible(boolean b) {
		_w.setVisible(b);
	}

	@Override
	public void windowActivated(WindowEvent ev) {
	}

	@Override
	public void windowClosed(WindowEvent ev) {
		synchronized (this) {
			_closed = true;
			notifyAll();
		}
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// dispose() leads to windowClosed, which sets _closed and wakes every waiting thread.
		_w.dispose();
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
		char c = Character.toUpperCase(e.getKeyChar());
		// Matching ignores case because both the key and _waitKeys are upper-cased, but the key is
		// stored as typed. For example, waitKeys("yn") accepts 'y' or 'Y' and returns whichever
		// was typed.
		if ( null == _waitKeys || 0<=_waitKeys.indexOf(c))
			synchronized (this) {
				_waitKeyPressed = e.getKeyChar();
				notifyAll();
			}
	}

} // fin AppWindow
