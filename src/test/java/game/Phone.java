package game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs game.App in MicroEmulator's headless mode inside the test JVM and works it as a phone does:
 * keys reach the canvas through keyPressed/keyReleased with the phone's key codes.
 */
public final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	public static final String JAD = new File( "haunted-countdown.jad" ).getAbsolutePath();

	/** States seen by waitState since the last start. */
	static final Set<Integer> seen = new HashSet<Integer>();

	/**
	 * Ends a running MIDlet and starts game.App again. With keepStores the record stores of the
	 * last start stay, as they do on a phone; otherwise it starts with none.
	 */
	public static void start( boolean keepStores, String jad, String... device )
	{
		RecordStoreManager stores = null;
		if( App.instance != null )
		{
			stores = ( (Common) MIDletBridge.getMicroEmulator() ).getRecordStoreManager();
			App.instance.scene.waiting = true;
			assertTrue( waitFor( () -> !running(), 5000 ), "the last start did not end" );
		}
		// A new process would load the classes afresh; the last start's state must not count.
		GameScreen2.state = 0;
		seen.clear();
		String[] args = { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "game.App" };
		String[] all = Arrays.copyOf( device, device.length + args.length );
		System.arraycopy( args, 0, all, device.length, args.length );
		Headless.main( all );
		// The stores are read once the 2 s splash is over, well after this.
		if( keepStores && stores != null )
			( (Common) MIDletBridge.getMicroEmulator() ).setRecordStoreManager( stores );
	}

	/** A first start with no saved stores, through the language list and the disclaimer. */
	static GameScreen2 toMainMenu()
	{
		return toMainMenu( JAD );
	}

	static GameScreen2 toMainMenu( String jad )
	{
		start( false, jad );
		waitState( 12, 6000 );
		key( FIRE );
		waitState( 62, 3000 );
		key( FIRE );
		waitState( 50, 10000 );
		return scene();
	}

	static GameScreen2 scene()
	{
		return App.instance.scene;
	}

	/** Whether the MIDlet's thread still runs its loop. */
	static boolean running()
	{
		return Thread.getAllStackTraces().values().stream().anyMatch( trace -> Arrays.stream( trace )
			.anyMatch( f -> f.getClassName().equals( "game.App" ) && f.getMethodName().equals( "run" ) ) );
	}

	/** Presses a key until the program has taken it, then lets it go. */
	static void key( int code )
	{
		GameScreen canvas = scene().canvas;
		canvas.keyPressed( code );
		waitFor( () -> !canvas.keyPressedAny, 1000 );
		canvas.keyReleased( code );
		waitFor( () -> !canvas.keyReleasedAny, 300 );
	}

	static boolean waitFor( BooleanSupplier condition, long millis )
	{
		long end = System.currentTimeMillis() + millis;
		while( !condition.getAsBoolean() )
		{
			if( System.currentTimeMillis() > end )
				return false;
			sleep( 2 );
		}
		return true;
	}

	static void waitState( int state, long millis )
	{
		BooleanSupplier reached = () ->
		{
			seen.add( GameScreen2.state );
			return GameScreen2.state == state;
		};
		assertTrue( waitFor( reached, millis ), "state " + state + " not reached; the program is in state " + GameScreen2.state );
	}

	/** The colour of a pixel of the canvas buffer, which every state draws into. */
	static int pixel( int x, int y )
	{
		Image buffer = scene().canvas.buffer;
		return buffer == null ? -1 : pixel( buffer, x, y );
	}

	static int pixel( Image image, int x, int y )
	{
		int[] rgb = new int[ 1 ];
		image.getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[ 0 ] & 0xFFFFFF;
	}

	/** Whether the pixel shows the colour within the time; frames are drawn all the time. */
	static boolean shows( int x, int y, int rgb, long millis )
	{
		return waitFor( () -> pixel( x, y ) == rgb, millis );
	}

	/** What the canvas paints on the phone's screen. */
	static Image screen()
	{
		GameScreen canvas = scene().canvas;
		Image image = Image.createImage( canvas.getWidth(), canvas.getHeight() );
		canvas.paint( image.getGraphics() );
		return image;
	}

	static byte[] record( String store ) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore( store, false );
		byte[] data = rs.enumerateRecords( null, null, false ).nextRecord();
		rs.closeRecordStore();
		return data;
	}

	static void sleep( long millis )
	{
		try
		{
			Thread.sleep( millis );
		}
		catch( InterruptedException e )
		{
			throw new RuntimeException( e );
		}
	}
}
