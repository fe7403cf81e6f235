/*
 * Drives AlertEffect in the emulator. Each test builds an effect with full-screen images for its
 * lit and dark frames, adds steps, starts it and polls tick, which gives 0 while steps run and 1
 * at the end. Sound steps are checked through GameScreen2's static soundToPlay and playLoopCount.
 * Lighting is checked by sampling the centre of a frame drawn by draw.
 */
package game;

import static game.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The alarm's steps: repeats, timing, what is lit, and saving through RMS. */
class AlertEffectTest
{
	/**
	 * ON and OFF fill the two images, so the centre pixel of a drawn frame tells which image is
	 * shown.
	 */
	static final int ON = 0xFFFFFF, OFF = 0x000040;
	static Image on, off;

	@BeforeAll
	static void phone()
	{
		// The steps vibrate and flash through the MIDlet's Display.
		start( false, JAD );
		on = filled( ON );
		off = filled( OFF );
	}

	static Image filled( int rgb )
	{
		Image image = Image.createImage( 240, 320 );
		Graphics g = image.getGraphics();
		g.setColor( rgb );
		g.fillRect( 0, 0, 240, 320 );
		return image;
	}

	static AlertEffect effect()
	{
		AlertEffect effect = new AlertEffect();
		effect.init();
		effect.setImages( on, off );
		return effect;
	}

	/**
	 * Draws the effect into a fresh 240 by 320 image and compares its centre pixel with ON.
	 */
	static boolean lit( AlertEffect effect )
	{
		Image screen = Image.createImage( 240, 320 );
		effect.draw( screen.getGraphics() );
		return pixel( screen, 120, 160 ) == ON;
	}

	@Test
	void soundStepsRepeatToFillTheirLength()
	{
		AlertEffect effect = effect();
		// A 50 ms step of a 20 ms sound plays it 50 / 20 = 2 times, by integer division.
		effect.add( 0, -1, 2, 20, 0, 50 );
		// Shorter than its sound: one play and a step of the sound's length plus 1000 ms.
		effect.add( 0, -1, 1, 40, 0, 30 );
		effect.add( 0, -1, -1, 0, 0, 10 );
		effect.add( 0, -1, -1, 0, 0, 10 );
		effect.add( 0, -1, -1, 0, 0, 10 );
		// Five adds leave count at 4.
		assertEquals( 4, effect.count );
		effect.start();
		assertEquals( 2, GameScreen2.soundToPlay );
		assertEquals( 2, GameScreen2.playLoopCount );
		// The second step starts when tick still reports 0 and its sound 1 is requested, with one
		// play. Its step of 40 + 1000 ms keeps tick from returning 1 for at least 1000 ms.
		assertTrue( waitFor( () -> effect.tick() == 0 && GameScreen2.soundToPlay == 1, 500 ) );
		long begun = System.currentTimeMillis();
		assertEquals( 1, GameScreen2.playLoopCount );
		assertTrue( waitFor( () -> effect.tick() == 1, 3000 ) );
		assertTrue( System.currentTimeMillis() - begun >= 1000 );
	}

	@Test
	void kindsLightTheStepsTheirWay()
	{
		AlertEffect effect = effect();
		effect.add( 1, -1, -1, 0, 0, 1000 );
		effect.add( 0, -1, -1, 0, 0, 1000 );
		effect.add( 4, -1, -1, 0, 0, 1000 );
		effect.start();
		long begun = System.currentTimeMillis();
		while( System.currentTimeMillis() - begun < 600 )
		{
			assertEquals( 0, effect.tick() );
			assertTrue( lit( effect ), "kind 1 stays lit" );
		}
		// Waiting past 1100 ms puts the effect in the kind 0 step, which stays dark until about
		// 2000 ms.
		assertTrue( waitFor( () -> effect.tick() == 0 && System.currentTimeMillis() - begun > 1100, 1500 ) );
		while( System.currentTimeMillis() - begun < 1700 )
		{
			effect.tick();
			assertFalse( lit( effect ), "kind 0 is never lit" );
		}
		// Kind 4: lit 100 ms, dark 100 ms, lit again.
		assertTrue( waitFor( () -> effect.tick() == 0 && lit( effect ), 500 ) );
		assertTrue( waitFor( () -> effect.tick() == 0 && !lit( effect ), 300 ) );
		assertTrue( waitFor( () -> effect.tick() == 0 && lit( effect ), 300 ) );
		assertTrue( waitFor( () -> effect.tick() == 1, 2000 ) );
	}

	@Test
	void savedStepsLoadBack() throws Exception
	{
		AlertEffect effect = effect();
		// Read back, the arguments give the kind first, the sound third and the pattern fifth. The
		// 5000 ms step of a 1000 ms sound loops 5 times after loading.
		effect.add( 3, -1, 2, 1000, 2, 5000 );
		effect.add( 0, -1, -1, 0, 5, 300 );
		effect.stamp = 90000;
		effect.save( "alert-test" );
		AlertEffect loaded = effect();
		assertTrue( loaded.load( "alert-test" ) );
		assertEquals( 2, loaded.count );
		assertEquals( 90000, loaded.stamp );
		assertArrayEquals( new int[] { 3, 0, 2, 5, 2, -1 }, new int[] { loaded.kinds[ 0 ], loaded.kinds[ 1 ],
			loaded.patterns[ 0 ], loaded.patterns[ 1 ], loaded.sounds[ 0 ], loaded.sounds[ 1 ] } );
		loaded.start();
		assertEquals( 5, GameScreen2.playLoopCount );

		// A store that does not exist fails to load, while an empty store loads as no steps.
		assertFalse( effect().load( "no-such-store" ) );
		RecordStore.openRecordStore( "alert-empty", true ).closeRecordStore();
		AlertEffect empty = effect();
		assertTrue( empty.load( "alert-empty" ) );
		assertEquals( 0, empty.count );
	}
}
