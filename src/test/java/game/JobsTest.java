/*
 * Each test starts the MIDlet through Phone and steers it by key presses. It waits on
 * GameScreen2.state and checks pixels of the canvas buffer and fields of the running scene and
 * canvas. The states met are 11 splash, 12 language list, 62 disclaimer, 60 intro, 50 main menu on
 * Start, 51 Time, 56 Light, 52 Vibra, 57 Sound, 54 Exit, 65 link, 53 About, 55 Help, 6 a text
 * page, 20 the exit question, 48 countdown and 34 alarm.
 */
package game;

import static game.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.microemu.app.ui.Message;

/**
 * One test per job of ../shared/PROJECT.md, through game.App running in MicroEmulator. The colours
 * are those of the placeholder images: each is one flat colour.
 */
class JobsTest
{
	/**
	 * The _80 colours are the Exit and Time colours at 80 percent, as the side entries of the main
	 * menu are drawn. For example, 0xE0 = 224 becomes 179 = 0xB3, and 0xFF and 0x80 become 0xCC
	 * and 0x66.
	 */
	static final int SPLASH = 0x3366CC, FONT = 0xE0E0E0, FONT_ON = 0xFFD700, LAMP = 0xFFFF00;
	static final int START = 0x00C000, TIME = 0xFF8000, EXIT = 0xE00000, BACKGROUND = 0x101838;
	static final int EXIT_80 = 0xB30000, TIME_80 = 0xCC6600;
	static final int LIGHTNING = 0xE8E8FF, WINDOW = 0xFFFF80, GHOST = 0xF0F0F0, TITLE = 0xC0C0FF;

	@Test
	void splashShowsTwoSecondsThenTheGuiLoads()
	{
		start( false, JAD );
		waitState( 11, 3000 );
		long shown = System.currentTimeMillis();
		assertTrue( shows( 120, 160, SPLASH, 1000 ) );
		waitState( 12, 4000 );
		// The splash stays about two seconds, and 1900 ms leaves a little slack for timing.
		assertTrue( System.currentTimeMillis() - shown >= 1900 );
		// The language list is drawn with the loaded font, its selection in the selected sheet.
		assertTrue( shows( 120, 160, FONT_ON, 1000 ) );
		assertTrue( shows( 120, 176, FONT, 1000 ) );
	}

	@Test
	void firstStartTakesALanguageAndTheNextStartSkipsTheList() throws Exception
	{
		start( false, JAD );
		waitState( 12, 6000 );
		key( DOWN );
		// DOWN moves the highlight from the row at y 160 to the one at y 176.
		assertTrue( shows( 120, 176, FONT_ON, 1000 ) );
		key( FIRE );
		waitState( 62, 3000 );
		// The settings record holds two UTF strings: the language name, then its resource path.
		DataInputStream saved = new DataInputStream( new ByteArrayInputStream( record( "settings" ) ) );
		assertEquals( "Deutsch", saved.readUTF() );
		assertEquals( "/de", saved.readUTF() );

		start( true, JAD );
		waitState( 62, 6000 );
		// seen holds every state that waitState observed since the restart, so state 12 never came
		// up.
		assertFalse( seen.contains( 12 ) );
		assertEquals( "/de", scene().canvas.resourcePath );
	}

	@Test
	void disclaimerScrollsGoesOnOrEnds()
	{
		start( false, JAD );
		waitState( 12, 6000 );
		// Back on the language list is not carried on to the disclaimer.
		key( RIGHT_SOFT );
		key( FIRE );
		waitState( 62, 3000 );
		GameScreen canvas = scene().canvas;
		key( DOWN );
		// DOWN scrolls the disclaimer text, and UP brings it back to the top.
		assertTrue( canvas.aboutBox.offset > 0 );
		key( UP );
		assertEquals( 0, canvas.aboutBox.offset );
		key( FIRE );
		waitState( 60, 3000 );
		// Going on from the disclaimer starts the intro (state 60) with sound enabled.
		assertTrue( scene().soundEnabled );

		start( true, JAD );
		waitState( 62, 6000 );
		// On a later start, RIGHT_SOFT on the disclaimer ends the MIDlet.
		key( RIGHT_SOFT );
		assertTrue( waitFor( () -> !running(), 3000 ) );
	}

	@Test
	void introPlaysTenScenesThenTheMainMenu()
	{
		start( false, JAD );
		waitState( 12, 6000 );
		key( FIRE );
		waitState( 62, 3000 );
		key( FIRE );
		waitState( 60, 3000 );
		long begun = System.currentTimeMillis();
		assertTrue( shows( 100, 100, GHOST, 5000 ) );
		assertTrue( shows( 10, 225, TITLE, 5000 ) );
		// delayIndex counts scenes from 0, so it is 9, the tenth scene, when the title appears.
		assertEquals( 9, scene().delayIndex );
		waitState( 50, 3000 );
		long took = System.currentTimeMillis() - begun;
		// From the end of the disclaimer to the main menu, the intro takes 6 to 8 seconds.
		assertTrue( took >= 6000 && took < 8000, "the intro took " + took + " ms" );
	}

	@Test
	void mainMenuSlidesAndShowsTheAlarm()
	{
		GameScreen2 scene = toMainMenu();
		GameScreen canvas = scene.canvas;
		// Start is centred, with Exit and Time dimmed beside it. The lamps at y 239 show light and
		// vibra on, with the level and 1:00 drawn near them.
		assertTrue( shows( 120, 80, START, 1000 ) );
		assertTrue( shows( 60, 90, EXIT_80, 1000 ) );
		assertTrue( shows( 180, 90, TIME_80, 1000 ) );
		assertTrue( shows( 88, 15, FONT, 1000 ) ); // "Start" in the header
		assertTrue( shows( 52, 239, LAMP, 1000 ) );
		assertTrue( shows( 212, 239, LAMP, 1000 ) );
		assertTrue( shows( 134, 240, FONT, 1000 ) ); // the level
		assertTrue( shows( 99, 272, FONT, 1000 ) ); // 1:00
		// The footer's position in pixels is offset times the 14-pixel line plus subOffset, and it
		// must change within a second.
		int footer = canvas.footerBox.offset * 14 + canvas.footerBox.subOffset;
		assertTrue( waitFor( () -> canvas.footerBox.offset * 14 + canvas.footerBox.subOffset != footer, 1000 ) );
		// Lightning and a lit window come and go over the background, and each is checked both
		// ways.
		assertTrue( shows( 200, 300, LIGHTNING, 5000 ) );
		assertTrue( shows( 200, 300, BACKGROUND, 5000 ) );
		assertTrue( shows( 25, 100, WINDOW, 9000 ) );
		assertTrue( shows( 25, 100, BACKGROUND, 9000 ) );

		key( RIGHT );
		waitState( 51, 2000 );
		// RIGHT selects the node keyed 1 and shows the Time image in the centre.
		assertEquals( 1, canvas.mainMenu.selected.key );
		assertTrue( shows( 120, 80, TIME, 1000 ) );
		assertFalse( shows( 88, 15, FONT, 300 ) ); // "Time" is narrower
		key( LEFT );
		waitState( 50, 2000 );
		// LEFT twice from Time passes Start and reaches Exit (state 54).
		key( LEFT );
		waitState( 54, 2000 );
		assertTrue( shows( 120, 80, EXIT, 1000 ) );
	}

	@Test
	void timeStepsByThirtySecondsWithinAnHour()
	{
		GameScreen2 scene = toMainMenu();
		key( RIGHT );
		waitState( 51, 2000 );
		key( UP );
		// From the starting 1:00, each step is 30000 ms: UP gives 90000, and four DOWNs reach 0
		// and stay there. From 3570000, two UPs stop at the hour, 3600000.
		assertEquals( 90000, scene.timeLeft );
		for( int i = 0; i < 4; i++ )
			key( DOWN );
		assertEquals( 0, scene.timeLeft );
		scene.timeLeft = 3570000;
		key( UP );
		key( UP );
		assertEquals( 3600000, scene.timeLeft );
	}

	@Test
	void vibraAndLightTurnOffAndOn()
	{
		GameScreen2 scene = toMainMenu();
		key( RIGHT );
		waitState( 51, 2000 );
		key( RIGHT );
		waitState( 56, 2000 );
		// On Light, DOWN switches it off and UP on; on Vibra it is the other way round. Each lamp
		// at y 239 follows its mode.
		key( DOWN );
		assertEquals( 0, scene.lightMode );
		assertFalse( shows( 52, 239, LAMP, 300 ) );
		key( UP );
		assertEquals( 1, scene.lightMode );
		key( RIGHT );
		waitState( 52, 2000 );
		key( UP );
		assertEquals( 0, scene.vibraMode );
		assertFalse( shows( 212, 239, LAMP, 300 ) );
		key( DOWN );
		assertEquals( 1, scene.vibraMode );
		assertTrue( shows( 212, 239, LAMP, 1000 ) );
	}

	@Test
	void soundChoosesALevelAndPlaysIt() throws Exception
	{
		GameScreen2 scene = toMainMenu();
		for( int state : new int[] { 51, 56, 52, 57 } )
		{
			key( RIGHT );
			waitState( state, 2000 );
		}
		key( DOWN );
		assertEquals( 1, scene.soundLevel );
		key( FIRE );
		// playRequested is cleared once the program takes the request, and the sound played is
		// level 1.
		assertTrue( waitFor( () -> !GameScreen2.playRequested, 1000 ) );
		assertEquals( 1, GameScreen2.soundToPlay );
		key( UP );
		key( UP );
		assertEquals( -1, scene.soundLevel );
		key( LEFT );
		waitState( 52, 2000 );
		// Leaving Sound with LEFT asks the sound to stop, and the request is cleared once it is
		// handled.
		assertTrue( waitFor( () -> !scene.stopSoundRequested, 1000 ) );
	}

	@Test
	void startCountsDownInTheDarkThenTheAlarmFlashes() throws Exception
	{
		GameScreen2 scene = toMainMenu();
		key( DOWN );
		key( FIRE );
		waitState( 48, 3000 );
		// The countdown (state 48) hides the overlay within 6 s. A key shows it again with the
		// time left, and RIGHT_SOFT ends the countdown.
		assertTrue( waitFor( () -> !scene.canvas.showOverlay, 6000 ) );
		key( UP );
		assertTrue( scene.canvas.showOverlay );
		assertTrue( shows( 99, 165, FONT, 1000 ) ); // the time left
		key( RIGHT_SOFT );
		waitState( 50, 3000 );

		// After a second DOWN, FIRE goes straight to the alarm (state 34), whose two steps are
		// then found in the ghost store with stamp 0.
		key( DOWN );
		key( FIRE );
		waitState( 34, 3000 );
		AlertEffect saved = new AlertEffect();
		saved.init();
		assertTrue( saved.load( "ghost" ) );
		assertEquals( 2, saved.count );
		assertEquals( 0, saved.stamp );
		// light_on_N and light_off_N take turns.
		assertTrue( waitFor( () -> ( pixel( 120, 160 ) & 0xFFFF00 ) == 0xFFFF00, 2000 ) );
		// After the bright frame, the centre pixel drops to a value between 8 and 12.
		assertTrue( waitFor( () -> pixel( 120, 160 ) >= 8 && pixel( 120, 160 ) <= 12, 2000 ) );
		key( RIGHT_SOFT );
		waitState( 50, 3000 );
	}

	@Test
	void aboutAndHelpShowTheirTexts() throws Exception
	{
		toMainMenu();
		key( LEFT );
		waitState( 54, 2000 );
		key( LEFT );
		waitState( 65, 2000 );
		key( LEFT );
		waitState( 53, 2000 );
		key( FIRE );
		waitState( 6, 2000 );
		// aboutString is private, so it is read by reflection as the page's lines.
		Field text = GameScreen.class.getDeclaredField( "aboutString" );
		text.setAccessible( true );
		assertTrue( String.join( " ", (String[]) text.get( scene().canvas ) ).contains( "version 1.0.0." ) );
		key( RIGHT_SOFT );
		// RIGHT_SOFT returns from the About page to state 53, and LEFT from there reaches Help
		// (55).
		waitState( 53, 2000 );
		key( LEFT );
		waitState( 55, 2000 );
		key( FIRE );
		waitState( 6, 2000 );
		assertTrue( String.join( " ", (String[]) text.get( scene().canvas ) ).startsWith( "Left and right" ) );
		key( RIGHT_SOFT );
		waitState( 55, 2000 );
	}

	@Test
	void exitAsksThenSavesAndEnds() throws Exception
	{
		GameScreen2 scene = toMainMenu();
		key( LEFT );
		waitState( 54, 2000 );
		key( FIRE );
		// FIRE on Exit asks first (state 20), and RIGHT_SOFT cancels back to 54.
		waitState( 20, 2000 );
		assertTrue( shows( 120, 125, FONT, 1000 ) );
		key( RIGHT_SOFT );
		waitState( 54, 2000 );
		key( RIGHT );
		waitState( 50, 2000 );
		key( RIGHT );
		waitState( 51, 2000 );
		key( UP );
		// RIGHT_SOFT on Time also asks. LEFT_SOFT then confirms, and the MIDlet ends with the time
		// of 90000 ms saved as the ghost store's stamp.
		key( RIGHT_SOFT );
		waitState( 20, 2000 );
		key( LEFT_SOFT );
		assertTrue( waitFor( () -> !running(), 3000 ) );
		AlertEffect saved = new AlertEffect();
		saved.init();
		assertTrue( saved.load( "ghost" ) );
		assertEquals( 90000, saved.stamp );
	}

	@Test
	void linkOpensTheUrlAndEnds()
	{
		List<String> messages = new ArrayList<String>();
		// Every emulator message is collected, so the opened URL can be seen.
		Message.addListener( ( level, title, text, thrown ) -> messages.add( text ) );
		toMainMenu();
		key( LEFT );
		waitState( 54, 2000 );
		key( LEFT );
		waitState( 65, 2000 );
		key( FIRE );
		assertTrue( waitFor( () -> !running(), 3000 ) );
		// FIRE on the link (state 65) ends the MIDlet, and the emulator reports the URL.
		assertTrue( waitFor( () -> messages.toString().contains( "http://localhost/more" ), 2000 ) );
	}

	@Test
	void nextStartShowsTheSavedAlarm()
	{
		GameScreen2 scene = toMainMenu();
		key( RIGHT );
		waitState( 51, 2000 );
		key( UP );
		key( RIGHT );
		waitState( 56, 2000 );
		key( DOWN );
		key( RIGHT );
		waitState( 52, 2000 );
		key( RIGHT );
		waitState( 57, 2000 );
		key( DOWN );
		key( DOWN );
		assertEquals( 2, scene.soundLevel );
		// Time 1:30, light off, vibra on and level 2 are saved on exit. They come back after a
		// restart with the stores kept.
		key( RIGHT_SOFT );
		waitState( 20, 2000 );
		key( LEFT_SOFT );

		start( true, JAD );
		waitState( 62, 6000 );
		key( FIRE );
		waitState( 50, 10000 );
		scene = scene();
		assertEquals( 90000, scene.timeLeft );
		assertEquals( 0, scene.lightMode );
		assertEquals( 1, scene.vibraMode );
		assertEquals( 2, scene.soundLevel );
		assertTrue( shows( 99, 272, FONT, 1000 ) ); // 1:30
		assertFalse( shows( 52, 239, LAMP, 300 ) );
		assertTrue( shows( 212, 239, LAMP, 1000 ) );
	}

	@Test
	void hidingPausesUntilTheLeftSoftKeyButNotDuringTheCountdown()
	{
		GameScreen2 scene = toMainMenu();
		// On the menu, hideNotify pauses the app: App.state becomes 1 and the pause label is
		// painted. LEFT_SOFT resumes with the menu still at 50.
		scene.canvas.hideNotify();
		assertTrue( waitFor( () -> App.state == 1, 1000 ) );
		assertTrue( waitFor( () -> pixel( screen(), 120, 165 ) == FONT_ON, 1000 ) ); // the pause label
		key( LEFT_SOFT );
		assertTrue( waitFor( () -> App.state == 0, 1000 ) );
		assertEquals( 50, GameScreen2.state );

		key( FIRE );
		waitState( 48, 3000 );
		// During the countdown, hideNotify brings no pause: hidden is cleared again and App.state
		// stays 0.
		scene.canvas.hideNotify();
		assertTrue( waitFor( () -> !scene.canvas.hidden, 1000 ) );
		assertEquals( 0, App.state );
	}
}
