package localexecution;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * Presents a modal bare dialog box. With a Java file chooser.
 */
public class JavaHomeChooser implements ActionListener, KeyListener
{
	/**
	 * Registry key of the Java plugin. 
	 */
	public static final String JAVA_PLUGIN_REGKEY = "HKCR\\CLSID\\{CAFEEFAC-FFFF-FFFF-FFFF-ABCDEFFEDCBA}\\InprocServer32";

	/**
	 * Registry value type SZ. The constant has the extra horizontal tab char. 
	 */
	public static final String JAVA_PLUGIN_REGKEY_TYPE = "REG_SZ\t";

	/** 
	 * Path to java.exe, relative to the java root folder. 
	 */
	public static final String APP_SUBPATH = "bin/java.exe";
	
	/**
	 * Path to java security folder, relative to the java root folder. 
	 */
	public static final String SECURITY_SUBFOLDER = "lib/security/"; 
	
	/**
	 * Name of the java security file in the security folder. 
	 */
	public static final String SECURITY_FILE_NAME = "java.security";
	
	/**
	 * The root dialog. 
	 */
	private JDialog _dlg;
	
	/**
	 * The file chooser presented to the user. This is part of the D.box.
	 */
	private JFileChooser _fileChooser;

	/**
	 * Says if the user has selected java or cancelled. 
	 */
	private boolean _cancelled = true;
	
	/**
	 * Builds the modal dialog owned by parent. Nothing is shown until select().
	 */
	public JavaHomeChooser(Frame parent)
	{

		_dlg = new JDialog( parent, DttvApp.APP_TITTLE, true);
		jbInit();
	}
	
    /**
     * Presents the modal dialog.
     */
    public void select()
    {
    	// The dialog is modal, so this blocks until it is disposed by approve, cancel or Escape.
    	_dlg.setVisible( true );
    	_dlg.dispose();
    }

    /**
     * Says if the user has cancelled the dialog box. 
     */
    public boolean isCancelled()
    {
    	return _cancelled;
    }
    
    /**
     * Returns the root folder to java selected by the user. 
     */
    public File getSelectedFolder()
    {
    	// The chooser only allows directories, so this is the chosen JRE root itself. It is null
    	// after a cancel.
    	return isCancelled()? null : _fileChooser.getSelectedFile();
    }

    public File getSelectedJavaApp()
    {
    	return isCancelled()? null : new File( _fileChooser.getSelectedFile(), APP_SUBPATH );
    }

    public File getSelectedJavaSecurityFolder()
    {
    	return isCancelled()? null : new File( _fileChooser.getSelectedFile(), SECURITY_SUBFOLDER );
    }
    
    private void jbInit()
    {
    	_dlg.addKeyListener( this );
    	String javaHome = System.getProperty( "java.home" );
    	// Fall back to the program files folder.
		if( null == javaHome )
		{
			// If ProgramFiles is also unset, the chooser gets null and opens in its own default
			// directory.
			javaHome = System.getenv("ProgramFiles");
		}
        _fileChooser = new JFileChooser( javaHome );
    	_fileChooser.setDialogType( JFileChooser.OPEN_DIALOG);
    	_fileChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
    	_fileChooser.setMultiSelectionEnabled( false );
    	_fileChooser.addActionListener( this );

    	JTextArea info =  new JTextArea( 
    			"Select the installation folder of the Java Runtime " +
    			"Environment (JRE) used by the web browser. You can look it " +
    			"up in the Java control panel, under applets configuration. " +
    			"The most recent version greater than 1.6.0_13" +
    			" will be used." );
    	info.setLineWrap( true );
    	info.setWrapStyleWord( true );
    	info.setRows( 3 );
    	info.setEditable( false );
    	info.setEnabled( false );
    	// Disabled so the text takes no focus or caret. The disabled colour is reset to the normal
    	// foreground so it does not look greyed out.
    	info.setDisabledTextColor( info.getForeground() );
    	// Make the text borderless.
    	info.setOpaque( false );
    	info.setMargin( new Insets( 10, 10, 10, 10 ) );

    	// Pack into a panel.
    	_dlg.setLayout( new BorderLayout(10, 5));
    	_dlg.add( info, BorderLayout.NORTH );
    	_dlg.add( _fileChooser, BorderLayout.CENTER );
    	_dlg.pack();
    }

	@Override
	public void actionPerformed( ActionEvent e )
	{
		String a = e.getActionCommand();
		boolean ok = true;
		if( a.equals( JFileChooser.APPROVE_SELECTION ) )
		{
			// Both bin/java.exe and lib/security/java.security must exist under the chosen folder.
			// The first missing one is reported, and the dialog stays open so the user can pick
			// again.
			for( String sub : new String[]{ APP_SUBPATH, SECURITY_SUBFOLDER + SECURITY_FILE_NAME } )
			{
				if( ! new File( _fileChooser.getSelectedFile(), sub ).exists() )
				{
					JOptionPane.showMessageDialog( _dlg, 
							"Not a JRE folder. It must containd the child \n" +
							sub + "\nRefer to Java configuration in the control panel.", 
							DttvApp.APP_TITTLE, 
							JOptionPane.INFORMATION_MESSAGE  );
					ok = false;
					break;
				}
			}
			if( ok )
			{
				// Cleared only once both required files exist, so the getters return non-null only
				// for a folder that passed that check.
				_cancelled = false;
			}
		}
		// A cancel from the chooser falls through with ok still true. It closes the dialog and
		// leaves _cancelled true.
		if( ok)
		{
			_dlg.dispose();
		}
		
	}

	@Override
	public void keyTyped( KeyEvent e )
	{
	}

	@Override
	public void keyPressed( KeyEvent e )
	{
		if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
		{
			// Escape does not touch _cancelled, so it counts as a cancel.
			_dlg.dispose();
		}
	}

	@Override
	public void keyReleased( KeyEvent e )
	{
	}

}
