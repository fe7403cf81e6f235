package game;

import static game.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 15, in a JVM of its own: the emulator keeps the wider screen for the rest of the JVM. */
class LandscapeTest
{
	@Test
	void aWiderScreenShowsOnlyTheTurnImage()
	{
		start( false, JAD, "--resizableDevice", "320", "240" );
		waitState( 12, 6000 );
		assertTrue( waitFor( () -> pixel( screen(), 160, 120 ) == 0xFF00FF, 1000 ) );
		assertEquals( 0, pixel( screen(), 10, 10 ) );
		assertNull( scene().canvas.buffer );
	}
}
