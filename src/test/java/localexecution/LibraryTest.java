/*
 * Uses localexecution's classes as a library: an AppKeyStore round trip, runCmdAndWait, and
 * readInput and waitKeys, which take keys typed into the application window. type feeds keys into
 * the window's text area one at a time, each only once the reader thread is WAITING and, with
 * echo, once the previous key has appeared, so no key arrives before the reader waits for it.
 */
package localexecution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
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
		// A KeyStore must be loaded before entries can be set; load(null) starts it empty.
		ks.getKeystore().load( null );
		ks.getKeystore().setCertificateEntry( "dttv", cert );
		ks.store();
		AppKeyStore back = new AppKeyStore( f, "secret".toCharArray() );
		back.read();
		assertEquals( cert, back.getKeystore().getCertificate( "dttv" ) );
		// set points the same object at the application keystore and its password, and read then
		// loads that file.
		back.set( new File( "app/dttv.jks" ), AppKeyStore.readPassword( new URL( "file:app/dttv.dat" ) ) );
		back.read();
		assertEquals( cert, back.getKeystore().getCertificate( DttvApp.DTTV_CERT_ALIAS ) );
	}

	@Test( timeout = 20000 )
	public void runCmdAndWaitReturnsExitCodeAndOutput() throws Exception
	{
		StringBuilder out = new StringBuilder();
		// ls exits with 2 when one argument is missing, while out gets only standard output.
		assertEquals( 2, DttvApp.runCmdAndWait( "ls pom.xml no-such-file", out ) );
		assertEquals( "pom.xml\n", out.toString() );
		// More on standard error than its pipe holds, before standard output ends.
		File script = tmp.newFile( "err.sh" );
		// Writing 200000 bytes to standard error before standard output ends passes within the
		// timeout only if both streams are drained while the command runs.
		Files.writeString( script.toPath(), "yes | head -c 200000 >&2\necho done\n" );
		out.setLength( 0 );
		assertEquals( 0, DttvApp.runCmdAndWait( "sh " + script, out ) );
		assertEquals( "done\n", out.toString() );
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
			// Each key waits for the text area to own the focus, the reader to be WAITING and the
			// text to reach len.
			while( !area.isFocusOwner() || Thread.State.WAITING != reader.getState() || area.getText().length() < len )
			{
				Thread.sleep( 5 );
			}
			area.dispatchEvent( new KeyEvent( area, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c ) );
			// len grows only when keys echo; waitKeys does not echo.
			len += echo ? 1 : 0;
		}
	}

	@Test( timeout = 20000 )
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
		// 'x' is not among the keys, so waitKeys keeps waiting; 'Y' is returned as typed although
		// the list holds "y".
		type( reader, "xY", false );
		assertEquals( 'Y', (char) key.get() );
		// A window that the user has closed waits for no key.
		AppWindow closed = new AppWindow();
		closed.close();
		while( !closed.isClosed() )
		{
			Thread.sleep( 5 );
		}
		try
		{
			closed.waitKeys( null );
			fail();
		}
		catch( InterruptedException e )
		{
		}
	}
}
