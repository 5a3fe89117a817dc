package examples;

import localexecution.JavaHomeChooser;

/**
 * Example: opens the JavaHomeChooser dialog and prints the Java folder, the java program and the
 * security folder that were chosen, or that the dialog was cancelled.
 */
public class ChooseJavaHome
{
	public static void main( String[] args )
	{
		JavaHomeChooser chooser = new JavaHomeChooser( null );
		chooser.select();
		if( chooser.isCancelled() )
		{
			System.out.println( "Cancelled" );
		}
		else
		{
			System.out.println( "Java folder: " + chooser.getSelectedFolder() );
			System.out.println( "Java program: " + chooser.getSelectedJavaApp() );
			System.out.println( "Security folder: " + chooser.getSelectedJavaSecurityFolder() );
		}
	}
}
