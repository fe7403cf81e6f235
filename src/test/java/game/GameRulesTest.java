/*
 * Covers branches of game.App through Phone's key and state helpers: an alarm with light,
 * vibration and sound all off, settings kept across a restart, the ten runs of the alarm, and a
 * main menu without its link entry. State 50 is the main menu, 51 Time, 56 Light, 52 Vibra and 57
 * Sound.
 */
package game;

import static game.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The branches the jobs rest on: the alarm's choices, its repeats, its saving, the hidden link. */
class GameRulesTest
{
	/** From Start to Light, Vibra and Sound: light off, vibra off, then the sound steps given. */
	static void lightAndVibraOff( int soundSteps )
	{
		// Each waitState makes sure the screen has changed before the next key. DOWN on Light and
		// UP on Vibra switch them off.
		key( RIGHT );
		waitState( 51, 2000 );
		key( RIGHT );
		waitState( 56, 2000 );
		key( DOWN );
		key( RIGHT );
		waitState( 52, 2000 );
		key( UP );
		key( RIGHT );
		waitState( 57, 2000 );
		// A negative count presses UP and a positive one DOWN, Math.abs(soundSteps) times, while 0
		// leaves the level as it is.
		for( int i = 0; i < Math.abs( soundSteps ); i++ )
			key( soundSteps < 0 ? UP : DOWN );
		// LEFT goes back one screen at a time to the main menu.
		for( int state : new int[] { 52, 56, 51, 50 } )
		{
			key( LEFT );
			waitState( state, 2000 );
		}
	}

	@Test
	void anAlarmWithNothingOnOnlyShowsTheMessage()
	{
		GameScreen2 scene = toMainMenu();
		lightAndVibraOff( -1 );
		// With light, vibra and sound at -1, FIRE shows only a message (state 61), and a second
		// FIRE returns to 50.
		assertEquals( -1, scene.soundLevel );
		key( FIRE );
		waitState( 61, 2000 );
		assertTrue( shows( 120, 125, JobsTest.FONT, 1000 ) );
		key( FIRE );
		waitState( 50, 2000 );
	}

	@Test
	void aSoundOnlyAlarmKeepsItsLevelAfterARestart()
	{
		toMainMenu();
		lightAndVibraOff( 1 );
		key( FIRE );
		waitState( 48, 3000 );
		key( RIGHT_SOFT );
		waitState( 50, 3000 );

		// Restarting with the stores kept goes straight to the disclaimer, and the menu comes back
		// with light and vibra off and level 1.
		start( true, JAD );
		waitState( 62, 6000 );
		key( FIRE );
		waitState( 50, 10000 );
		GameScreen2 scene = scene();
		assertEquals( 0, scene.lightMode );
		assertEquals( 0, scene.vibraMode );
		assertEquals( 1, scene.soundLevel );
		key( FIRE );
		waitState( 48, 3000 );
	}

	@Test
	void theAlarmRunsTenTimesThenReturnsToTheMenu()
	{
		toMainMenu();
		lightAndVibraOff( 0 );
		// After two DOWN presses on the menu, FIRE goes straight to the alarm (state 34) instead
		// of the countdown (48).
		key( DOWN );
		key( DOWN );
		key( FIRE );
		waitState( 34, 3000 );
		long begun = System.currentTimeMillis();
		// Ten runs of the one 1000 ms sound step.
		waitState( 50, 16000 );
		long took = System.currentTimeMillis() - begun;
		assertTrue( took >= 9500 && took < 13000, "the alarm took " + took + " ms" );
	}

	@Test
	void theLinkIsHiddenWithoutMoreUrl() throws Exception
	{
		File jad = new File( "target/no-link.jad" );
		List<String> lines = Files.readAllLines( new File( JAD ).toPath() );
		// Copies the JAD without its More-URL lines. Without them the main menu has no node 8, and
		// LEFT from Exit (54) goes straight to About (53).
		Files.write( jad.toPath(), lines.stream().filter( l -> !l.startsWith( "More-URL" ) ).collect( Collectors.toList() ) );
		assertNull( toMainMenu( jad.getAbsolutePath() ).canvas.mainMenu.getNode( 8 ) );
		key( LEFT );
		waitState( 54, 2000 );
		key( LEFT );
		waitState( 53, 2000 );
	}
}
