/*
 * Tests PolicyFile reading, storing and merging. read writes a text to a new temporary file and
 * parses it, so every test starts from its own file. GRANT has a codeBase with a space and a file
 * permission with an escaped backslash.
 */
package localexecution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The policy syntax, grants merged once, relative URLs and URLs that are not files.
 */
public class PolicyFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String GRANT = "grant codeBase \"file:/a b\" {\n\tpermission java.io.FilePermission \"C:\\\\x\", \"read\";\n};\n";

	private PolicyFile read( String text ) throws Exception
	{
		File f = tmp.newFile();
		Files.writeString( f.toPath(), text );
		PolicyFile pol = new PolicyFile( f.getPath() );
		pol.read();
		return pol;
	}

	@Test
	public void readsResolvesAgainstItsFolderAndStores() throws Exception
	{
		// Comments are skipped, a relative keystore resolves against the policy file's folder, and
		// the password URL yields its file path.
		PolicyFile pol = read( "/* comment */ keystore \"ks/u.jks\", \"JKS\", \"SUN\"; // comment\n"
				+ "keystorePasswordURL \"file:/pw/u.dat\";\n" + GRANT );
		assertEquals( "ks/u.jks", pol.getKeystoreStr() );
		assertEquals( tmp.getRoot() + "/ks/u.jks", pol.getKeystoreFile() );
		assertEquals( "/pw/u.dat", pol.getKeystorePwdUrlFile() );
		assertEquals( "SUN", pol.getKeystoreProvider() );
		File moved = tmp.newFolder( "moved" );
		// After setFile, store writes the entries without comments and with a blank line before
		// the grants, and the keystore now resolves against the new folder.
		pol.setFile( moved + "/p" );
		pol.store();
		assertEquals( "keystore \"ks/u.jks\", \"JKS\", \"SUN\";\nkeystorePasswordURL \"file:/pw/u.dat\";\n\n" + GRANT,
				Files.readString( new File( moved, "p" ).toPath() ) );
		assertEquals( moved + "/ks/u.jks", pol.getKeystoreFile() );
	}

	@Test
	public void addGrantsAddsEachMissingGrantOnce() throws Exception
	{
		PolicyFile pol = read( GRANT );
		// other holds GRANT with different spacing plus an exitVM grant; the first addGrants adds
		// and returns true, the second finds everything present.
		PolicyFile other = read( "grant\n codeBase \"file:/a b\"{permission java.io.FilePermission \"C:\\\\x\",\"read\"  ;};"
				+ "grant { permission java.lang.RuntimePermission \"exitVM\"; };" );
		assertTrue( pol.addGrants( other ) );
		assertFalse( pol.addGrants( other ) );
		pol.store();
		pol = new PolicyFile( pol.getFile() );
		pol.read();
		assertFalse( other.addGrants( pol ) || pol.addGrants( other ) );
	}

	@Test
	public void badSyntaxMissingFileAndUrlsThatAreNotFiles() throws Exception
	{
		// Each of these texts must make read throw ParseException; a missing file throws
		// IOException.
		for( String bad : new String[] { "keystore;", "keystore \"k\", ;", "keystorePasswordURL \"p\"",
				"grant { permission a \"b\"; }", "grant { permission a \"b\" };", "grant { read; };", "grant \"x\";" } )
		{
			try
			{
				read( bad );
				fail( bad );
			}
			catch( ParseException e )
			{
			}
		}
		try
		{
			new PolicyFile( tmp.getRoot() + "/none" ).read();
			fail();
		}
		catch( IOException e )
		{
		}
		// A keystore URL that is not a file gives no password file and makes getKeystoreFile throw
		// ParseException.
		PolicyFile pol = read( "keystore \"http://h/k.jks\";" );
		assertNull( pol.getKeystorePwdUrlFile() );
		try
		{
			pol.getKeystoreFile();
			fail();
		}
		catch( ParseException e )
		{
		}
	}
}
