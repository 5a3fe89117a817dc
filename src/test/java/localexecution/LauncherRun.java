package localexecution;

import java.awt.event.KeyEvent;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Run by the tests in a child JVM, in app/: "perm" prints DttvApp.checkAppPermissions();
 * otherwise it runs the Launcher ("debug": Ctrl+D typed in the window as its first step logs)
 * and prints the window's log when the Launcher ends or waits for the window to close.
 */
public class LauncherRun
{
	public static void main( String[] args ) throws Exception
	{
		if( "perm".equals( args[0] ) )
		{
			System.out.println( "perm " + DttvApp.checkAppPermissions() );
			System.exit( 0 );
		}
		JTextArea area = area();
		area.addCaretListener( e -> {
			if( "debug".equals( args[0] ) && area.getText().equals( "CHECK APPLICATION SETTINGS\n" ) )
			{
				area.dispatchEvent( new KeyEvent( area, KeyEvent.KEY_PRESSED, 0,
						KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_D, 'd' ) );
			}
		} );
		Thread t = new Thread( () -> Launcher.main( args ) );
		t.start();
		while( t.isAlive() && !area.getText().contains( "APPLICATION FINISHED" ) )
		{
			Thread.sleep( 50 );
		}
		System.out.println( area.getText() + "\nEND" );
	}

	/**
	 * The window's log.
	 */
	static JTextArea area()
	{
		return (JTextArea) ( (JScrollPane) DttvApp.getAppWindowJFrame().getContentPane()
				.getComponent( 0 ) ).getViewport().getView();
	}
}
