package localexecution;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Java policy file, read and written in the syntax that Java reads:
 * <code>keystore "url"[, "type"[, "provider"]];</code>, <code>keystorePasswordURL "url";</code>,
 * <code>grant ... { permission ...; };</code> and comments. Relative URLs are resolved against the
 * policy file's folder, as Java does.
 */
public class PolicyFile
{
	/**
	 * The user's policy file, ${user.home}/.java.policy, which Java reads by default.
	 */
	public static final String DEFAULT_USER_POLICY = System.getProperty( "user.home" ) + "/.java.policy";

	private String _file;
	private String _keystore;
	private String _keystoreType;
	private String _keystoreProvider;
	private String _keystorePwdUrl;

	/**
	 * Each grant as its tokens from "grant" to "}", a string token marked by a leading quote, so
	 * grants that differ only in whitespace or comments are equal.
	 */
	private List<List<String>> _grants = new ArrayList<>();

	/**
	 * Constructor. Nothing is read until read().
	 * @param file	Path of the policy file.
	 */
	public PolicyFile( String file )
	{
		_file = file;
	}

	public String getFile()
	{
		return _file;
	}

	/**
	 * Sets the path that store() writes and that relative URLs are resolved against.
	 */
	public void setFile( String file )
	{
		_file = file;
	}

	/**
	 * Reads the file.
	 * @throws IOException	the file is missing or can't be read.
	 * @throws ParseException	the file is not in the policy syntax.
	 */
	public void read() throws IOException, ParseException
	{
		List<String> t = new ArrayList<>();
		try( Reader in = new FileReader( _file ) )
		{
			StreamTokenizer st = new StreamTokenizer( in );
			st.resetSyntax();
			st.wordChars( 'a', 'z' );
			st.wordChars( 'A', 'Z' );
			st.wordChars( '0', '9' );
			st.wordChars( '.', '.' );
			st.wordChars( '_', '_' );
			st.wordChars( '$', '$' );
			st.wordChars( 160, 255 );
			st.whitespaceChars( 0, ' ' );
			st.quoteChar( '"' );
			st.quoteChar( '\'' );
			st.slashSlashComments( true );
			st.slashStarComments( true );
			while( StreamTokenizer.TT_EOF != st.nextToken() )
			{
				if( StreamTokenizer.TT_WORD == st.ttype )
				{
					t.add( st.sval );
				}
				else
				{
					t.add( '"' == st.ttype || '\'' == st.ttype ? '"' + st.sval : String.valueOf( (char) st.ttype ) );
				}
			}
		}
		int i = 0;
		while( i < t.size() )
		{
			String entry = t.get( i++ );
			if( "keystore".equalsIgnoreCase( entry ) )
			{
				_keystore = expect( t, i++, "\"" ).substring( 1 );
				// With no type Java takes its default one.
				_keystoreType = KeyStore.getDefaultType();
				_keystoreProvider = null;
				if( i < t.size() && ",".equals( t.get( i ) ) )
				{
					_keystoreType = expect( t, i + 1, "\"" ).substring( 1 );
					i += 2;
					if( i < t.size() && ",".equals( t.get( i ) ) )
					{
						_keystoreProvider = expect( t, i + 1, "\"" ).substring( 1 );
						i += 2;
					}
				}
			}
			else if( "keystorePasswordURL".equalsIgnoreCase( entry ) )
			{
				_keystorePwdUrl = expect( t, i++, "\"" ).substring( 1 );
			}
			else if( "grant".equalsIgnoreCase( entry ) )
			{
				int start = i - 1;
				// The grant's signers, code base and principals, then its permissions.
				while( i < t.size() && !"{".equals( t.get( i ) ) )
				{
					i++;
				}
				expect( t, i++, "{" );
				while( i < t.size() && !"}".equals( t.get( i ) ) )
				{
					expect( t, i, "permission" );
					while( i < t.size() && !";".equals( t.get( i ) ) )
					{
						i++;
					}
					expect( t, i++, ";" );
				}
				expect( t, i++, "}" );
				_grants.add( new ArrayList<>( t.subList( start, i ) ) );
			}
			else
			{
				expect( t, i - 1, "grant" );
			}
			expect( t, i++, ";" );
		}
	}

	/**
	 * Returns the token at i when it is the keyword or symbol what, or a string when what is a
	 * quote.
	 * @throws ParseException	it is not.
	 */
	private String expect( List<String> t, int i, String what ) throws ParseException
	{
		String tok = i < t.size() ? t.get( i ) : "the end";
		if( "\"".equals( what ) ? !tok.startsWith( what ) : !what.equalsIgnoreCase( tok ) )
		{
			throw new ParseException( _file + ": " + what + " expected instead of " + tok, i );
		}
		return tok;
	}

	/**
	 * Writes the policy to its file. Comments are not kept.
	 * @throws IOException	usual IO errors writing the file.
	 */
	public void store() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		if( null != _keystore )
		{
			sb.append( "keystore " ).append( quote( _keystore ) );
			if( null != _keystoreType )
			{
				sb.append( ", " ).append( quote( _keystoreType ) );
				if( null != _keystoreProvider )
				{
					sb.append( ", " ).append( quote( _keystoreProvider ) );
				}
			}
			sb.append( ";\n" );
		}
		if( null != _keystorePwdUrl )
		{
			sb.append( "keystorePasswordURL " ).append( quote( _keystorePwdUrl ) ).append( ";\n" );
		}
		for( List<String> grant : _grants )
		{
			String prev = "\n";
			for( String tok : grant )
			{
				// One permission a line.
				if( "}".equals( tok ) )
				{
					sb.append( '\n' );
				}
				else if( "{".equals( prev ) || ";".equals( prev ) )
				{
					sb.append( "\n\t" );
				}
				else if( !",".equals( tok ) && !";".equals( tok ) )
				{
					sb.append( "\n".equals( prev ) ? "\n" : " " );
				}
				sb.append( tok.startsWith( "\"" ) ? quote( tok.substring( 1 ) ) : tok );
				prev = tok;
			}
			sb.append( ";\n" );
		}
		try( Writer out = new FileWriter( _file ) )
		{
			out.write( sb.toString() );
		}
	}

	/**
	 * Returns s as a policy string, in quotes.
	 */
	private static String quote( String s )
	{
		return '"' + s.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + '"';
	}

	/**
	 * Adds each grant of other that this policy lacks.
	 * @return	true if a grant has been added.
	 */
	public boolean addGrants( PolicyFile other )
	{
		boolean added = false;
		for( List<String> grant : other._grants )
		{
			if( !_grants.contains( grant ) )
			{
				_grants.add( grant );
				added = true;
			}
		}
		return added;
	}

	/**
	 * Returns the keystore URL as written in the policy, or null.
	 */
	public String getKeystoreStr()
	{
		return _keystore;
	}

	/**
	 * Returns the keystore URL resolved against the policy file's folder, or null when the policy
	 * has no keystore entry.
	 */
	public URL getKeystore() throws MalformedURLException
	{
		return resolve( _keystore );
	}

	public void setKeystore( String url )
	{
		_keystore = url;
	}

	public String getKeystoreType()
	{
		return _keystoreType;
	}

	public void setKeystoreType( String type )
	{
		_keystoreType = type;
	}

	public String getKeystoreProvider()
	{
		return _keystoreProvider;
	}

	public void setKeystoreProvider( String provider )
	{
		_keystoreProvider = provider;
	}

	/**
	 * Returns the keystore password URL as written in the policy, or null.
	 */
	public String getKeystorePwdUrlStr()
	{
		return _keystorePwdUrl;
	}

	/**
	 * Returns the keystore password URL resolved against the policy file's folder, or null when
	 * the policy has no keystorePasswordURL entry.
	 */
	public URL getKeystorePwdUrl() throws MalformedURLException
	{
		return resolve( _keystorePwdUrl );
	}

	public void setKeystorePwdUrl( String url )
	{
		_keystorePwdUrl = url;
	}

	/**
	 * Returns the local path of the keystore, or null when the policy has no keystore entry.
	 * @throws ParseException	the keystore URL is not a file URL.
	 */
	public String getKeystoreFile() throws MalformedURLException, ParseException
	{
		return toFile( getKeystore() );
	}

	/**
	 * Returns the local path of the keystore password, or null when the policy has no
	 * keystorePasswordURL entry.
	 * @throws ParseException	the keystore password URL is not a file URL.
	 */
	public String getKeystorePwdUrlFile() throws MalformedURLException, ParseException
	{
		return toFile( getKeystorePwdUrl() );
	}

	/**
	 * Returns url resolved against the policy file's folder, or null for null.
	 */
	private URL resolve( String url ) throws MalformedURLException
	{
		return null == url ? null : new URL( new URL( "file:" + new File( _file ).getAbsolutePath() ), url );
	}

	/**
	 * Returns the local path that a file URL names, or null for null.
	 * @throws ParseException	url is not a file URL.
	 */
	private static String toFile( URL url ) throws ParseException
	{
		if( null != url && !"file".equals( url.getProtocol() ) )
		{
			throw new ParseException( url + " is not a file URL", 0 );
		}
		return null == url ? null : url.getPath();
	}
}
