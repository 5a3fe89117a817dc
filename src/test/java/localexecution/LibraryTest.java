package localexecution;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.concurrent.FutureTask;

import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * localexecution as a library for other DttvApp programs.
 */
public class LibraryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void appKeyStoreCreatesStoresAndReadsBack() throws Exception
	{
		Certificate cert = DttvApp.readCertificate( new URL( "file:app/dttv.jks" ), "JKS", null,
				AppKeyStore.readPassword( new URL( "file:app/dttv.dat" ) ), DttvApp.DTTV_CERT_ALIAS );
		File f = new File( tmp.getRoot(), "new.jks" );
		AppKeyStore ks = new AppKeyStore( f, "secret".toCharArray() );
		ks.create();
		ks.getKeystore().load( null );
		ks.getKeystore().setCertificateEntry( "dttv", cert );
		ks.store();
		AppKeyStore back = new AppKeyStore( f, "secret".toCharArray() );
		back.read();
		assertEquals( cert, back.getKeystore().getCertificate( "dttv" ) );
	}

	@Test
	public void runCmdAndWaitReturnsExitCodeAndOutput() throws Exception
	{
		StringBuilder out = new StringBuilder();
		assertEquals( 2, DttvApp.runCmdAndWait( "ls pom.xml no-such-file", out ) );
		assertEquals( "pom.xml\n", out.toString() );
	}

	/**
	 * Types keys into the window, each once reader waits for it (and has echoed the key before it,
	 * with echo).
	 */
	private static void type( Thread reader, String keys, boolean echo ) throws Exception
	{
		JTextArea area = LauncherRun.area();
		// Keys go to the focus owner: the window must show.
		DttvApp.getAppWindowJFrame().setVisible( true );
		int len = area.getText().length();
		for( char c : keys.toCharArray() )
		{
			while( !area.isFocusOwner() || Thread.State.WAITING != reader.getState() || area.getText().length() < len )
			{
				Thread.sleep( 5 );
			}
			area.dispatchEvent( new KeyEvent( area, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c ) );
			len += echo ? 1 : 0;
		}
	}

	@Test
	public void readInputAndWaitKeysReturnWhatWasTyped() throws Exception
	{
		FutureTask<String> line = new FutureTask<>( DttvApp::readInput );
		Thread reader = new Thread( line );
		reader.start();
		type( reader, "ok\n", true );
		assertEquals( "ok", line.get() );
		FutureTask<Character> key = new FutureTask<>( () -> DttvApp.waitKeys( "yn" ) );
		reader = new Thread( key );
		reader.start();
		type( reader, "xY", false );
		assertEquals( 'Y', (char) key.get() );
	}
}
