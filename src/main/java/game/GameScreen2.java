/*
 * Runs the app's screens as one integer state machine that `update` drives on every tick. Each
 * call first turns the canvas key arrays into held and pressed flags for the current state, then
 * clears the keys it used, then runs that state's logic. A screen change stores a `screenId` and a
 * `screenTarget` and enters state 32, which prepares resources for that screen. State 33 then
 * calls `renderScreen`, which builds the screen and moves on to `screenTarget`. Language and paths
 * are kept in the "settings" record store, and the alarm setup is kept by `AlertEffect` under
 * "ghost".
 */
package game;

import app.io.ItemList;
import app.io.ListNode;
import app.io.ScrollState;
import app.io.StringTable;
import app.ui.KeyCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen2
{
	/**
	 * Current state, read by both switches in `update`; it changes through `setState` everywhere
	 * except the splash loop between states 10 and 11.
	 */
	public static int state;
	private boolean upHeld;
	private boolean downHeld;
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean selectPressed;
	private boolean backPressed;
	/**
	 * Absolute time at which the overlay shown in states 34 and 48 is hidden; each key press in
	 * those states moves it to 5000 ms ahead.
	 */
	private long expireTime;
	/**
	 * Auto-repeat gate shared by `navigateMenu`, `handleHorizontal` and states 50, 51, 53 and 55,
	 * so a held key acts at most once per 250 ms. A new press resets it to 0 so the first step
	 * happens at once.
	 */
	private long nextRepeatTime;
	public boolean waiting;
	public GameScreen canvas;
	private int splashIndex;
	private long timeoutTime;
	/**
	 * Main menu items come from mainmenu.txt and are paged left and right by `applyMenuChoice`.
	 */
	private ItemList mainMenu;
	/**
	 * One list reused for the language list, the settings screen and the light, vibra and sound
	 * submenus; each screen clears it and refills it.
	 */
	private ItemList settingsMenu;
	private int tickCounter;
	/**
	 * State that the confirm state 20 enters on start; `savedState` is the state it goes back to
	 * on back.
	 */
	private int returnState;
	private int savedState;
	private boolean startRequested;
	private boolean backRequested;
	public int screenId;
	/**
	 * `screenId` picks what states 32 and 33 prepare, and `screenTarget` is the state entered
	 * after `renderScreen`.
	 */
	private int screenTarget;
	private int moreGameIndex;
	private static String moreUrl = null;
    public static int soundToPlay;
	public boolean soundEnabled = false;
    public static boolean playRequested;
    public static int playLoopCount;
	public boolean stopSoundRequested;
	private boolean infoShown = false;
	/**
	 * 1 when lang.txt lists more than one language, which makes the settings screen list languages
	 * from key 2 onward; it is stored in the settings record.
	 */
	private int savedSetting;
	/**
	 * Set to 1 after a language change so that the next rebuild of screen 3 selects the entry
	 * whose path matches the new resource path.
	 */
	private int pendingSave;
	static AlertEffect alarm;
	int lightMode;
	int vibraMode;
	int soundLevel;
	private int soundSeconds;
	/**
	 * Countdown length in ms, changed in steps of 30000 within 0 to 3600000 and stored in the
	 * alarm as its stamp.
	 */
	long timeLeft;
	/**
	 * Absolute time when the countdown of state 48 ends, set to now plus `timeLeft` by screen 14.
	 */
	long deadline;
	private int playbackCount;
	/**
	 * Per-step intro delays in ms for state 60; the ten steps add up to 6500 ms before the main
	 * menu loads.
	 */
	private int[] introDelays = {1000, 300, 1000, 100, 500, 100, 1000, 1000, 500, 1000};
	int delayIndex;
	private long nextDelayTime;
	private int resumeState;
	
	public GameScreen2()
	{
		canvas = null;
		alarm = null;
		
		// The More-URL property is trimmed once here; `loadMainMenu` hides item 8 when it is null
		// or empty.
		if( (moreUrl = App.instance.getAppProperty( "More-URL" )) != null )
			moreUrl = moreUrl.trim();
	}
	
	public final void initCanvas()
	{
		canvas = new GameScreen();
		
		try
		{
			canvas.keyDown = null;
			// 19 slots, matching the flush loops in update.
			canvas.keyDown = new boolean[ 19 ];
		}
		catch( Exception e )
		{
			canvas.keyDown = null;
		}
		
		try
		{
			canvas.keyUp = null;
			canvas.keyUp = new boolean[ 19 ];
		}
		catch( Exception e )
		{
			canvas.keyUp = null;
		}
		
		canvas.clearKeys();
		canvas.setFullScreenMode( true );
		canvas.inputLocked = false;
		canvas.preferGameActions = true;
		canvas.aboutBox = new ScrollState();
		canvas.labelBox = new ScrollState();
		canvas.headerBox = new ScrollState();
		canvas.footerBox = new ScrollState();
		settingsMenu = new ItemList();
		mainMenu = new ItemList();
		// `settingsMenu` is handed to the canvas once here, so refilling it later changes what the
		// canvas draws without further wiring.
		canvas.extraMenu = settingsMenu;
	}
	
	private void loadMainMenu()
	{
		try
		{
			// The file holds a count, then that many id and text pairs; any parse or read error is
			// swallowed, leaving whatever items were already added.
			mainMenu.clear();
			canvas.mainMenu = mainMenu;
			StringTable st = new StringTable();
			st.open( canvas.resourcePath + "/mainmenu.txt", 0 );
			
			int count = Integer.parseInt( st.readNext() );
			
			for( int i = 0; i < count; i++ )
			{
				int id = Integer.parseInt( st.readNext() );
				String s = st.readNext();
				// Item 8 links to the "More-URL" property and is hidden without it
				if( id == 8 && ( moreUrl == null || moreUrl.length() == 0 ) )
					continue;
				mainMenu.addTextItem( id, s, 3 );
			}
			
			st.close();
			mainMenu.select( 0 );
			canvas.headerBox.setup( 120, 0, 212, 14, true, 4, 100, false );
			canvas.footerBox.setup( 120, 0, 240, 14, true, 4, 100, false );
			// The header shows the selected item's text and is refreshed by `handleHorizontal`
			// whenever the selection moves.
			canvas.setLabel( canvas.headerBox, mainMenu.selected.lines[ 0 ], 2, null );
			canvas.headerBox.reset( App.now, 2 );
		}
		catch( Exception e )
		{
		}
	}
	
	private void applyMenuChoice( boolean right )
	{
		int id = 0;
		ItemList menu = mainMenu;
		
		try
		{
			// Right moves to the next item with a slide-out; left to the previous one with a
			// slide-in. Both slides end in state 32.
			if( right )
			{
				menu.moveDown( 3, true );
				setState( 59 );
				id = menu.selected.key;
			}
			else
			{
				menu.moveUp( 3, true );
				setState( 58 );
				id = menu.selected.key;
			}
		}
		catch( Exception e )
		{
		}
		
		// Item ids 0 to 7 map to screen 15+id and state 50+id, so id 3 gives screen 18 and state
		// 53; id 8 maps to screen 26 and state 65. Any other id leaves both fields unchanged.
		switch( id )
		{
			default:
				break;
			
			case 0:
				screenId = 15;
				screenTarget = 50;
				break;
			
			case 1:
				screenId = 16;
				screenTarget = 51;
				break;
			
			case 2:
				screenId = 17;
				screenTarget = 52;
				break;
			
			case 3:
				screenId = 18;
				screenTarget = 53;
				break;
			
			case 4:
				screenId = 19;
				screenTarget = 54;
				break;
			
			case 5:
				screenId = 20;
				screenTarget = 55;
				break;
			
			case 6:
				screenId = 21;
				screenTarget = 56;
				break;
			
			case 7:
				screenId = 22;
				screenTarget = 57;
				break;
			
			case 8:
				screenId = 26;
				screenTarget = 65;
				break;
		}
	}
	
	public final void update( long time )
	{
		GameScreen2 gs = this;
		
		// Keys are cleared by default even in states with no case below, so a press made during a
		// slide or a load is dropped rather than queued.
		boolean flushInput = true;
		boolean flushReleases = false;
		
		switch( state )
		{
			default:
				break;
			
			case 1:
				if( gs.canvas.keyDown[ KeyCanvas.KEY_UP ] )
					gs.upHeld = true;
					
				else
					if( gs.canvas.keyDown[ KeyCanvas.KEY_DOWN ] )
						gs.downHeld = true;
						
					else if( gs.canvas.keyDown[ KeyCanvas.KEY_FIRE ] ||
						gs.canvas.keyDown[ KeyCanvas.KEY_NSOFTKEY1 ] )
						gs.selectPressed = true;
					else
						flushInput = false;
				
				break;
			
			case 6:
				if( gs.canvas.keyDown[ KeyCanvas.KEY_UP ] )
					gs.upHeld = true;
					
				else
					if( gs.canvas.keyDown[ KeyCanvas.KEY_DOWN ] )
						gs.downHeld = true;
						
					else
						if( gs.canvas.keyDown[ KeyCanvas.KEY_RSOFTKEY1 ] )
							gs.backPressed = true;
						else
							flushInput = false;
				
				break;
			
			case 8:
				if( gs.canvas.keyDown[ KeyCanvas.KEY_LEFT ] )
					gs.leftHeld = true;
					
				else
					if( gs.canvas.keyDown[ KeyCanvas.KEY_RIGHT ] )
						gs.rightHeld = true;
						
					else if( gs.canvas.keyDown[ KeyCanvas.KEY_FIRE ] ||
						gs.canvas.keyDown[ KeyCanvas.KEY_NSOFTKEY1 ] )
						gs.selectPressed = true;
					else
						if( gs.canvas.keyDown[ KeyCanvas.KEY_RSOFTKEY1 ] )
							gs.backPressed = true;
						else
							flushInput = false;
				
				break;
			
			case 9:
			case 12:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 65:
				// In these states a held direction stays set until any key is released, which then
				// clears all four directions at once.
				if( gs.canvas.keyDown[ KeyCanvas.KEY_UP ] )
				{
					gs.nextRepeatTime = 0;
					gs.upHeld = true;
				}
				else
					if( gs.canvas.keyDown[ KeyCanvas.KEY_DOWN ] )
					{
						gs.nextRepeatTime = 0;
						gs.downHeld = true;
					}
					else if( gs.canvas.keyDown[ KeyCanvas.KEY_LEFT ] )
					{
						gs.nextRepeatTime = 0;
						gs.leftHeld = true;
					}
					else
						if( gs.canvas.keyDown[ KeyCanvas.KEY_RIGHT ] )
						{
							gs.nextRepeatTime = 0;
							gs.rightHeld = true;
						}
						else if( gs.canvas.keyDown[ KeyCanvas.KEY_FIRE ] ||
							gs.canvas.keyDown[ KeyCanvas.KEY_NSOFTKEY1 ] )
							gs.selectPressed = true;
						else
							if( gs.canvas.keyDown[ KeyCanvas.KEY_RSOFTKEY1 ] )
								gs.backPressed = true;
								
							else if( gs.canvas.keyReleasedAny )
							{
								gs.upHeld = false;
								gs.downHeld = false;
								gs.leftHeld = false;
								gs.rightHeld = false;
								flushReleases = true;
							}
							else
								flushInput = false;
				
				break;
			
			case 34:
			case 48:
				if( gs.canvas.keyDown[ KeyCanvas.KEY_RSOFTKEY1 ] )
					gs.backPressed = true;
					
				else
					if( gs.canvas.keyPressedAny )
					{
						// Any key press in the countdown or alarm states shows the overlay again
						// for 5000 ms.
						gs.expireTime = App.now + 5000;
						gs.canvas.showOverlay = true;
					}
					
					else
						flushInput = false;
				
				break;
			
			case 20:
				if( gs.canvas.keyDown[ KeyCanvas.KEY_NSOFTKEY1 ] )
					gs.startRequested = true;
					
				else
					if( gs.canvas.keyDown[ KeyCanvas.KEY_RSOFTKEY1 ] )
						gs.backRequested = true;
						
					else
						flushInput = false;
				
				break;
			
			case 32:
			case 33:
			case 58:
			case 59:
				if( gs.canvas.keyReleasedAny )
				{
					gs.upHeld = false;
					gs.downHeld = false;
					gs.leftHeld = false;
					gs.rightHeld = false;
					flushReleases = true;
				}
				break;
			
			case 61:
				if( gs.canvas.keyDown[ KeyCanvas.KEY_FIRE ] ||
					gs.canvas.keyDown[ KeyCanvas.KEY_NSOFTKEY1 ] )
					gs.selectPressed = true;
				break;
			
			case 62:
				if( gs.canvas.keyDown[ KeyCanvas.KEY_UP ] )
					gs.upHeld = true;
					
				else
					if( gs.canvas.keyDown[ KeyCanvas.KEY_DOWN ] )
						gs.downHeld = true;
						
					else if( gs.canvas.keyDown[ KeyCanvas.KEY_FIRE ] ||
						gs.canvas.keyDown[ KeyCanvas.KEY_NSOFTKEY1 ] )
						gs.selectPressed = true;
					else
						if( gs.canvas.keyDown[ KeyCanvas.KEY_RSOFTKEY1 ] )
							gs.backPressed = true;
						else
							flushInput = false;
				
				break;
		}
		
		// Consume the pressed keys
		if( flushInput )
		{
			for( int i = 0; i < 19; i++ )
			{
				try
				{
					gs.canvas.keyDown[ i ] = false;
				}
				catch( Exception e )
				{
				}
			}
			
			gs.canvas.keyPressedAny = false;
		}
		
		// Consume the released keys
		if( flushReleases )
		{
			for( int i = 0; i < 19; i++ )
			{
				try
				{
					gs.canvas.keyUp[ i ] = false;
				}
				catch( Exception e )
				{
				}
			}
			
			gs.canvas.keyReleasedAny = false;
		}
		
		// States 52, 56 and 57 fall through into 51, so they update the label box and the header
		// but not the footer.
		switch( state )
		{
			case 50:
			case 53:
			case 54:
			case 55:
			case 65:
				gs.canvas.headerBox.update( time );
				gs.canvas.footerBox.update( time );
				break;
			
			case 52:
			case 56:
			case 57:
				gs.canvas.labelBox.update( time );
			case 51:
				gs.canvas.headerBox.update( time );
				break;
		}
		
		boolean flushBack = false;
		
		// Back from any main menu page opens the confirm state 20; on start it goes to state 10 to
		// reload, and on back it returns here.
		if( gs.backPressed )
			switch( state )
			{
				default:
					break;
				
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 65:
					flushBack = true;
					{
						gs.backPressed = false;
						gs.tickCounter = 0;
						gs.canvas.menuLabels = gs.canvas.commonTexts[ 3 ];
						gs.returnState = 10;
						gs.savedState = gs.state;
						gs.setState( 20 );
					}
					break;
			}
		
		// Returning here keeps the state switch below from acting on the same tick as the confirm
		// transition.
		if( flushBack )
			return;
			
		switch( gs.state )
		{
			case 6: // Info text
				if( gs.backPressed )
				{
					gs.backPressed = false;
					gs.setState( gs.resumeState );
				}
				else
				{
					gs.canvas.labelBox.update( time );
					if( gs.upHeld )
					{
						gs.upHeld = false;
						gs.canvas.aboutBox.scrollUp( gs.canvas.aboutBox.visibleCount );
					}
					else if( gs.downHeld )
					{
						gs.downHeld = false;
						gs.canvas.aboutBox.scrollDown( gs.canvas.aboutBox.visibleCount );
					}
				}
				break;
			
			case 7:
			{
				if( gs.canvas.loadMoreGamesImage( gs.moreGameIndex ) )
				{
					StringTable st = new StringTable();
					st.resourcePath = "/moregames.txt";
					// Entry `moreGameIndex` + 1 of moregames.txt becomes the label text, shown
					// once the image for that index has loaded.
					moreUrl = st.readText( gs.moreGameIndex + 1 );
					gs.canvas.labelBox.setup( 120, 0, 240, 14, true, 4, 100, false );
					gs.canvas.setLabel( gs.canvas.labelBox, moreUrl, 2, Font.getDefaultFont() );
					gs.canvas.labelBox.reset( App.now, 2 );
					st.close();
					gs.setState( 8 );
				}
				break;
			}
			
			case 8:
				if( gs.leftHeld )
				{
					// The index is held to 0 or 1: left from 0 gives -1, which is reset to 0, and
					// right from 1 gives 2, which is reset to 1.
					gs.moreGameIndex--;
					
					if( gs.moreGameIndex < 1 )
						gs.moreGameIndex = 0;
					gs.setState( 7 );
				}
				else if( gs.rightHeld )
				{
					gs.moreGameIndex++;
					if( gs.moreGameIndex > 0 )
						gs.moreGameIndex = 1;
					gs.setState( 7 );
				}
				else if( gs.selectPressed )
					gs.selectPressed = false;
				else
					if( gs.backPressed )
					{
						gs.backPressed = false;
						
						gs.screenId = 0;
						gs.screenTarget = 1;
						gs.setState( 32 );
					}
					else
						gs.canvas.labelBox.update( time );
				break;
			
			case 9: // Settings
			{
				ListNode ln = null;
				
				if( gs.upHeld || gs.downHeld )
				{
					if( gs.upHeld )
					{
						gs.upHeld = false;
						gs.settingsMenu.moveUp( 3, true );
					}
					else
					{
						gs.downHeld = false;
						gs.settingsMenu.moveDown( 3, true );
					}
					
					String s;
					
					// Entries with key 2 and above are languages, so their label is given the
					// prefix `commonTexts[5][0]`.
					if( gs.settingsMenu.selected.key >= 2 )
						s = gs.canvas.commonTexts[ 5 ][ 0 ] + gs.settingsMenu.selected.lines[ 0 ];
					else
						s = gs.settingsMenu.selected.lines[ 0 ];
					
					gs.canvas.setLabel( gs.canvas.labelBox, s, 2, null );
					gs.canvas.labelBox.reset( App.now, 2 );
					break;
				}
				else if( gs.leftHeld || gs.rightHeld )
				{
					if( gs.settingsMenu.selected.key >= 2 )
					{
						if( gs.leftHeld )
						{
							// Left on the first language, key 2, wraps to the last node; keys 3 to
							// 6 step back one node.
							switch( gs.settingsMenu.selected.key )
							{
								default:
									break;
								
								case 2:
									ln = gs.settingsMenu.last;
									break;
								
								case 3:
								case 4:
								case 5:
								case 6:
									ln = gs.settingsMenu.selected.prev;
									break;
							}
						}
						else
						{
							// Right on the last node wraps to the first language, key 2.
							if( gs.settingsMenu.selected != gs.settingsMenu.last )
								ln = gs.settingsMenu.selected.next;
							else
								ln = gs.settingsMenu.getNode( 2 );
						}
						
						if( ln != null )
						{
							// A language change applies the new paths, stores them and rebuilds
							// the settings screen through screen 3, with `pendingSave` selecting
							// the new entry.
							gs.canvas.setPaths( ln.lines[ 0 ], ln.lines[ 1 ] );
							gs.saveSettings();
							gs.pendingSave = 1;
							gs.screenId = 3;
							gs.screenTarget = 9;
							gs.setState( 32 );
						}
					}
					
					gs.leftHeld = false;
					gs.rightHeld = false;
					break;
				}
				else if( gs.backPressed )
				{
					gs.backPressed = false;
					
					gs.infoShown = true;
					
					gs.screenId = 0;
					gs.screenTarget = 1;
					gs.setState( 32 );
					break;
				}
				else if( gs.selectPressed )
				{
					gs.selectPressed = false;
					
					// Select on either sound entry marks and selects the other one. Key 0 turns
					// sound off and stops playback, and key 1 turns it on.
					switch( gs.settingsMenu.selected.key )
					{
						default:
							break;
						
						case 0:
							gs.settingsMenu.setMarked( 1, true );
							gs.settingsMenu.select( 1 );
							gs.settingsMenu.setMarked( 0, false );
							gs.soundEnabled = false;
							gs.stopSoundRequested = true;
							break;
						
						case 1:
							gs.settingsMenu.setMarked( 0, true );
							gs.settingsMenu.select( 0 );
							gs.settingsMenu.setMarked( 1, false );
							gs.soundEnabled = true;
							break;
					}
					
					String s;
					
					if( gs.settingsMenu.selected.key >= 2 )
						s = gs.canvas.commonTexts[ 5 ][ 0 ] + gs.settingsMenu.selected.lines[ 0 ];
					else
						s = gs.settingsMenu.selected.lines[ 0 ];
					
					gs.canvas.setLabel( gs.canvas.labelBox, s, 2, null );
					gs.canvas.labelBox.reset( App.now, 2 );
					break;
				}
				else
					gs.canvas.labelBox.update( time );
				
				gs.canvas.headerBox.update( time );
			}
			break;
			
			case 10: // Splash and load
				// While loadSplash returns true, state 11 waits 2000 ms and comes back with
				// splashIndex one higher. Successive calls therefore get 0, 1, 2 and so on.
				if( gs.canvas.loadSplash( gs.splashIndex ) )
				{
					gs.timeoutTime = time + 2000;
					gs.state = 11;
				}
				else
				{
					gs.canvas.loadGui();
					
					RecordStore rs = null;
					String path = null;
					String prefix = null;
					byte[] buffer = null;
					
					{
						try
						{
							// Opened without create, so on a first run no store exists and
							// `prefix` and `path` stay null when they reach `setPaths`.
							rs = RecordStore.openRecordStore( "settings", false );
						}
						catch( Exception e )
						{
						}
						
						if( rs != null )
						{
							try
							{
								RecordEnumeration re = rs.enumerateRecords( null, null, false );
								
								if( re.hasNextElement() )
								{
									buffer = re.nextRecord();
									
									ByteArrayInputStream bais = new ByteArrayInputStream( buffer );
									DataInputStream dis = new DataInputStream( bais );
									
									// Fields are read in the order `saveSettings` writes them: two
									// UTF strings, then an int. Only the first record is read.
									prefix = dis.readUTF();
									path = dis.readUTF();
									gs.savedSetting = dis.readInt();
									
									dis.close();
									bais.close();
								}
								
								rs.closeRecordStore();
							}
							catch( Exception e )
							{
								try
								{
									rs.closeRecordStore();
								}
								catch( Exception e2 )
								{
								}
							}
						}
					}
					
					gs.canvas.setPaths( prefix, path );
					
					if( path != null )
						App.instance.sound.load( path + "/sounds.txt" );
					
					// A null `localePath` sends the app to language choice; otherwise it opens the
					// disclaimer, screen 25 and state 62.
					if( gs.canvas.localePath == null )
						gs.setState( 24 );
					else
					{
						gs.screenId = 25;
						gs.screenTarget = 62;
						gs.setState( 32 );
					}
				}
				break;
			
			
			case 11: // Load delay
				if( time >= gs.timeoutTime )
				{
					gs.splashIndex++;
					gs.state = 10;
				}
				
				break;
			
			case 12:
				if( !gs.navigateMenu( gs.settingsMenu ) )
				{
					if( gs.selectPressed )
					{
						gs.selectPressed = false;
						gs.setState( 29 );
					}
					else
						gs.canvas.labelBox.update( time );
					break;
				}
				break;
			
			
			case 20:
				if( gs.startRequested )
				{
					gs.startRequested = false;
					gs.saveAlarm();
					gs.waiting = true;
					gs.setState( gs.returnState );
				}
				else if( gs.backRequested )
				{
					gs.backRequested = false;
					gs.setState( gs.savedState );
				}
				break;
			
			
			case 24: // Load language
				gs.settingsMenu.clear();
				// Languages get keys from 0 upward here. With a single language the choice is
				// skipped and applied straight away through state 29.
				GameScreen2.loadLanguage( gs.settingsMenu, 0 );
				
				if( gs.settingsMenu.size == 1 )
				{
					gs.savedSetting = 0;
					gs.settingsMenu.select( 0 );
					gs.setState( 29 );
					break;
				}
				
				gs.savedSetting = 1;
				gs.settingsMenu.select( 0 );
				gs.showMenu( gs.settingsMenu );
				gs.canvas.listMenu = gs.settingsMenu;
				gs.selectPressed = false;
				gs.setState( 12 );
				break;
			
			
			case 28:
				// splashIndex is reset so loading starts over from the first step.
				gs.splashIndex = 0;
				gs.waiting = false;
				gs.setState( 10 );
				break;
				
			case 29:
			{
				gs.canvas.setPaths( gs.settingsMenu.selected.lines[ 0 ], gs.settingsMenu.selected.lines[ 1 ] );
				
				// Sounds are loaded from the chosen resource path before the settings are saved,
				// so the disclaimer and intro use the new language's files.
				App.instance.sound.load( gs.canvas.resourcePath + "/sounds.txt" );
				
				gs.saveSettings();
				gs.screenId = 25;
				gs.screenTarget = 62;
				gs.setState( 32 );
				break;
			}
			
			case 32: // Set overlay
			{
				switch( gs.screenId )
				{
					default:
						break;
					
					case 1: // Help
					{
						gs.canvas.loadInfoText( 1, Font.getDefaultFont() );
						break;
					}
					
					case 2: // About
					{
						gs.canvas.loadInfoText( 0, Font.getDefaultFont() );
						break;
					}
					
					case 12:
						gs.stopSoundRequested = true;
						break;
					
					case 15:
					{
						gs.stopSoundRequested = true;
						Display.getDisplay( App.instance ).vibrate( 0 );
						// alarm is static and is built only once per instance, because the
						// constructor sets it back to null.
						if( alarm == null )
						{
							alarm = new AlertEffect();
							alarm.init();
							
							if( alarm.load( "ghost" ) )
							{
								// Loaded light and vibra collapse to 0 or 1. The level comes from
								// the last saved entry, since the sound entry is added last and a
								// light/vibra entry stores -1; with no entries it is -1.
								gs.lightMode = ( alarm.kinds[ 0 ] == 0 ? 0 : 1 );
								gs.vibraMode  = ( alarm.patterns[ 0 ] == 0 ? 0 : 1 );
								
								if( alarm.count >= 1 )
									gs.soundLevel = alarm.sounds[ alarm.count - 1 ];
								else
									gs.soundLevel = -1;
								
								gs.soundSeconds = gs.getDelayMillis( gs.soundLevel ) / 1000;
								gs.timeLeft = alarm.stamp;
							}
							else
							{
								// With no saved alarm the defaults are light 1, vibra 1, level 0
								// and 60000 ms. saveAlarm saves them at once.
								gs.lightMode = 1;
								gs.vibraMode  = 1;
								gs.soundLevel = 0;
								gs.soundSeconds = gs.getDelayMillis( gs.soundLevel ) / 1000;
								gs.timeLeft = 60000;
								
								gs.saveAlarm();
							}
						}
						break;
					}
					
					case 25:
						gs.canvas.loadInfoText( 2, Font.getDefaultFont() );
						break;
				}
				
				// Preparation and rendering run in two separate ticks: state 32 prepares and state
				// 33 renders.
				gs.setState( 33 );
				break;
			}
			
			
			case 33: // Render screen
				gs.renderScreen();
				break;
			
			case 34:
				if( App.now >= gs.expireTime )
					gs.canvas.showOverlay = false;
					
				if( gs.backPressed )
				{
					gs.backPressed = false;
					gs.setState( 63 );
					break;
				}
				
				// A tick result of 1 ends one playback. The alarm replays until `playbackCount`
				// reaches 10, so it plays ten times, and then `backPressed` returns to the main
				// menu on the next tick.
				if( alarm.tick() == 1 )
				{
					gs.playbackCount++;
					
					if( gs.playbackCount < 10 )
					{
						alarm.rewind();
						alarm.start();
					}
					else
						gs.backPressed = true;
				}
				break;
			
			case 48:
				if( App.now >= gs.expireTime )
					gs.canvas.showOverlay = false;
					
				// When the countdown passes its deadline, screen 12 stops any sound and starts the
				// alarm in state 34.
				if( App.now >= gs.deadline )
				{
					gs.screenId = 12;
					gs.screenTarget = 34;
					gs.setState( 32 );
					break;
				}
				
				if( gs.backPressed )
				{
					gs.backPressed = false;
					gs.setState( 63 );
					break;
				}
				
				break;
			
			case 50: // Start
				if( !gs.handleHorizontal() )
				{
					if( gs.selectPressed )
					{
						gs.selectPressed = false;
						// With light, vibra and sound all off, saveAlarm would add no entries. In
						// that case state 61 waits for select and then returns here.
						if( gs.lightMode <= 0 && gs.vibraMode <= 0 && gs.soundLevel < 0 )
							gs.setState( 61 );
						else
							gs.setState( 64 );
						break;
					}
					else if( gs.upHeld )
					{
						if( time >= gs.nextRepeatTime )
						{
							gs.nextRepeatTime = time + 250;
							
							// Up adds 30000 ms until 3600000 is reached, so from 3570000 one step
							// gives 3600000 and the next step does nothing. Down subtracts while
							// the value is above 0.
							if( gs.timeLeft < 3600000 )
								gs.timeLeft += 30000;
							else
								break;
						}
						else
							break;
					}
					else
						if( gs.downHeld && time >= gs.nextRepeatTime )
					{
						gs.nextRepeatTime = time + 250;
						
						if( gs.timeLeft > 0 )
							gs.timeLeft -= 30000;
						else
							break;
					}
				}
				break;
			
			
			case 51: // Time
			{
				if( gs.upHeld )
				{
					if( time >= gs.nextRepeatTime )
					{
						gs.nextRepeatTime = time + 250;
						
						if( gs.timeLeft < 3600000 )
							gs.timeLeft += 30000;
						else
							break;
					}
					else
						break;
				}
				else
				{
					if( gs.downHeld )
					{
						if( time >= gs.nextRepeatTime )
						{
							gs.nextRepeatTime = time + 250;
							
							if( gs.timeLeft > 0 )
								gs.timeLeft -= 30000;
							else
								break;
						}
						else
							break;
					}
					else
						gs.handleHorizontal();
				}
			}
			break;
			
			
			case 52:
				if( !gs.navigateMenu( gs.settingsMenu ) )
				{
					gs.handleHorizontal();
					break;
				}
				// The light, vibra and sound pages store the selected key straight into their mode
				// field while the selection moves.
				gs.vibraMode  = gs.settingsMenu.selected.key;
				break;
			
			
			case 53: // About
			{
				if( gs.upHeld )
				{
					if( time >= gs.nextRepeatTime )
					{
						gs.nextRepeatTime = time + 250;
						gs.canvas.aboutBox.scrollUp( gs.canvas.aboutBox.visibleCount );
					}
					else
						break;
				}
				else
				{
					if( gs.downHeld )
					{
						if( time >= gs.nextRepeatTime )
						{
							gs.nextRepeatTime = time + 250;
							gs.canvas.aboutBox.scrollDown( gs.canvas.aboutBox.visibleCount );
						}
						break;
					}
					
					if( gs.selectPressed )
					{
						// resumeState lets back in the info text state return to the screen that
						// opened it.
						gs.resumeState = gs.state;
						
						gs.screenId = 2;
						gs.screenTarget = 6;
						gs.setState( 32 );
						break;
					}
					
					gs.handleHorizontal();
				}
			}
			break;
			
			
			case 54:
				if( !gs.handleHorizontal() && gs.selectPressed )
				{
					gs.selectPressed = false;
					gs.tickCounter = 0;
					gs.canvas.menuLabels = gs.canvas.commonTexts[ 3 ];
					gs.returnState = 10;
					gs.savedState = gs.state;
					gs.setState( 20 );
				}
				break;
				
				
			case 55: // Help
			{
				if( gs.upHeld )
				{
					if( time >= gs.nextRepeatTime )
					{
						gs.nextRepeatTime = time + 250;
						gs.canvas.aboutBox.scrollUp( gs.canvas.aboutBox.visibleCount );
					}
					else
						break;
				}
				else
				{
					if( gs.downHeld )
					{
						if( time >= gs.nextRepeatTime )
						{
							gs.nextRepeatTime = time + 250;
							gs.canvas.aboutBox.scrollDown( gs.canvas.aboutBox.visibleCount );
						}
						
						break;
					}
					else if( gs.selectPressed )
					{
						gs.resumeState = gs.state;
						gs.screenId = 1;
						gs.screenTarget = 6;
						gs.setState( 32 );
						break;
					}
					
					gs.handleHorizontal();
				}
			}
			break;
			
			
			case 56: // Light
			{
				if( !gs.navigateMenu( gs.settingsMenu ) )
				{
					gs.handleHorizontal();
					break;
				}
				gs.lightMode = gs.settingsMenu.selected.key;
			}
			break;
			
			
			case 57:
				if( !gs.navigateMenu( gs.settingsMenu ) )
					if( !gs.handleHorizontal() )
					{
						if( gs.selectPressed )
						{
							gs.selectPressed = false;
							// Select previews the chosen level through the static play fields,
							// which are read elsewhere; left or right instead asks for playback to
							// stop while the page changes.
							gs.soundToPlay = gs.soundLevel;
							playRequested = true; 
							playLoopCount = 0;
							break;
						}
						
						break;
					}
					else
					{
						gs.stopSoundRequested = true;
						break;
					}
				else
				{
					gs.soundLevel = gs.settingsMenu.selected.key;
					gs.soundSeconds = gs.getDelayMillis( gs.soundLevel ) / 1000;
				}
				break;
			
			
			case 58: // Slide in
			case 59: // Slide out
				// `setState` starts the counter at -25, and each tick adds 20: -25 becomes -5,
				// then 15. On the third tick the value is no longer negative, so it is reset to 0
				// and the screen change goes ahead.
				if( gs.canvas.counter < 0 )
					gs.canvas.counter += 20;
				else
				{
					gs.canvas.counter = 0;
					gs.setState( 32 );
					break;
				}
				break;
			
			
			case 60:
				// The index advances each time its delay has passed; after index 9 the intro ends
				// and the main menu is loaded through state 63.
				if( time >= gs.nextDelayTime )
				{
					gs.delayIndex++;
					if( gs.delayIndex >= introDelays.length )
						gs.setState( 63 );
					else
						gs.nextDelayTime = time + introDelays[ gs.delayIndex ];
				}
				break;
			
			
			case 61:
				if( gs.selectPressed )
				{
					gs.selectPressed = false;
					gs.setState( 50 );
				}
				
				break;
			
			
			case 62: // Disclaimer
				if( gs.selectPressed )
				{
					gs.soundEnabled = true;
					gs.screenId = 23;
					gs.screenTarget = 60;
					gs.setState( 32 );
					gs.selectPressed = false;
				}
				else
					if( gs.backPressed )
					{
						// Back on the disclaimer only sets `waiting` and stays in this state.
						gs.waiting = true;
						{
							break;
						}
								
					}
					else
					{
						gs.canvas.labelBox.update( time );
						if( gs.upHeld )
						{
							gs.upHeld = false;
							gs.canvas.aboutBox.scrollUp( gs.canvas.aboutBox.visibleCount );
						}
						else
							if( gs.downHeld )
							{
								gs.downHeld = false;
								gs.canvas.aboutBox.scrollDown( gs.canvas.aboutBox.visibleCount );
							}
							
					}
					
					
				break;
			
			
			case 63:
				gs.canvas.loadMenuImages();
				gs.canvas.loadGameTexts();
				gs.loadMainMenu();
				gs.screenId = 15;
				gs.screenTarget = 50;
				gs.setState( 32 );
				break;
			
			
			case 64:
				gs.saveAlarm();
				// The image set index is the random value modulo 5, and images 2 and 3 of the
				// chosen set are handed to the alarm.
				gs.canvas.loadLightImages( Math.abs( App.random.nextInt() ) % 5 );
				alarm.setImages( gs.canvas.images[ 2 ], gs.canvas.images[ 3 ] );
				gs.screenId = 14;
				gs.screenTarget = 48;
				gs.setState( 32 );
				break;
			
			
			case 65:
				if( gs.selectPressed )
				{
					gs.selectPressed = false;
					try
					{
						// Any failure of the platform request is ignored; the footer still
						// switches to the URL in capitals.
						App.instance.platformRequest( moreUrl );
					}
					catch( Exception e )
					{
					}
					gs.waiting = true;
					gs.canvas.setLabel( gs.canvas.footerBox, moreUrl.toUpperCase(), 2, null );
					gs.canvas.footerBox.reset( App.now, 2 );
					break;
				}
				else
				{
					gs.handleHorizontal();
					break;
				}
				
		}
		
	}
	
	
	/**
	 * Leaving state 8 clears its four flags, and entering certain states clears the flags that
	 * state reads, so a key pressed on one screen does not act on the next.
	 */
	private void setState( int targetState )
	{
		switch( state )
		{
			default:
				break;
			
			case 8:
				selectPressed = false;
				backPressed = false;
				leftHeld = false;
				rightHeld = false;
				break;
		}
		
		switch( targetState )
		{
			default:
				break;
				
			case 1:
				selectPressed = false;
				break;
				
			case 6: // Info text
				upHeld = false;
				downHeld = false;
				backPressed = false;
				break;
				
			case 9: // Settings
				backPressed = false;
				selectPressed = false;
				break;
				
			case 20:
				startRequested = false;
				backRequested = false;
				break;
				
			case 32: // Set overlay
				selectPressed = false;
				break;
				
			case 62:
				backPressed = false;
				break;
				
			case 58: // Slide in
			case 59: // Slide out
				canvas.counter = -25;
				break;
		}
		
		state = targetState;
	}
	
	
	/**
	 * Reads a count, then that many index and text pairs, each becoming a one-line item keyed by
	 * its index.
	 */
	private void loadMenuFile( ItemList menu, String filename, int defaultId, int padding )
	{
		StringTable st = new StringTable();
		st.open( canvas.resourcePath + filename, 0 );
		int count = Integer.parseInt( st.readNext() );
		
		for( int i = 0; i < count; i++ )
		{
			String[] lines = new String[ 1 ];
			int index = Integer.parseInt( st.readNext() );
			lines[ 0 ] = st.readNext();
			menu.addItem( index, lines, 3 );
		}
		
		st.close();
	}

	
	/**
	 * Reads name and path pairs from lang.txt until `readNext` returns an empty string. Each path
	 * gets a leading slash and keys count up from `key`.
	 */
	private static void loadLanguage( ItemList menu, int key )
	{
		StringTable st = new StringTable();
		st.open( "/lang.txt", 0 );
		String s1 = st.readNext();
		
		String lines[];
		while( s1.compareTo( "" ) != 0 )
		{
			lines = new String[ 2 ];
			lines[ 0 ] = s1;
			lines[ 1 ] = "/" + st.readNext();
			menu.addItem( key, lines, 3 );
			key++;
			s1 = st.readNext();
		}
		
		st.close();
	}

	
	private void showMenu( ItemList menu )
	{
		upHeld = false;
		downHeld = false;
		selectPressed = false;
		backPressed = false;
		
		canvas.labelBox.setup( 120, 0, 240, 14, true, 4, 100, false );
		canvas.setLabel( canvas.labelBox, menu.selected.lines[ 0 ], 2, null );
		canvas.labelBox.reset( App.now, 2 );
		canvas.layoutMenu( settingsMenu, 120 );
	}
	
	
	/**
	 * Returns true while up or down is held, even between repeats, so callers skip their own
	 * handling; the label is refreshed on every such call.
	 */
	private boolean navigateMenu( ItemList menu )
	{
		if( !upHeld && !downHeld )
			return false;
			
		if( upHeld )
		{
			if( App.now >= nextRepeatTime )
			{
				nextRepeatTime = App.now + 250;
				menu.moveUp( 3, true );
			}
		}
		else
			if( downHeld )
				if( App.now >= nextRepeatTime )
				{
					nextRepeatTime = App.now + 250;
					menu.moveDown( 3, true );
				}
				
		canvas.setLabel( canvas.labelBox, menu.selected.lines[ 0 ], 2, null );
		canvas.labelBox.reset( App.now, 2 );
		
		return true;
	}
	
	
	/**
	 * Same pattern as `navigateMenu`, but for left and right on the main menu. Each step starts a
	 * slide through `applyMenuChoice`, and the header always shows the main menu selection.
	 */
	private boolean handleHorizontal()
	{
		if( !leftHeld && !rightHeld )
			return false;
			
		if( leftHeld )
		{
			if( App.now >= nextRepeatTime )
			{
				nextRepeatTime = App.now + 250;
				applyMenuChoice( false );
			}
		}
		else
			if( rightHeld )
				if( App.now >= nextRepeatTime )
				{
					nextRepeatTime = App.now + 250;
					applyMenuChoice( true );
				}
				
		canvas.setLabel( canvas.headerBox, mainMenu.selected.lines[ 0 ], 2, null );
		canvas.headerBox.reset( App.now, 2 );
		
		return true;
	}
	
	
	private void renderScreen()
	{
		switch( screenId )
		{
			case 0: // Restore info box if open
				if( infoShown )
					infoShown = false;
				setState( screenTarget );
				break;
			
			case 1:
			case 2:
			case 25:
				setState( screenTarget );
				break;
			
			
			case 3:
			{
				settingsMenu.clear();
				canvas.subMenu = settingsMenu;
				loadMenuFile( settingsMenu, "/settings.txt", -1, 14 );
				
				if( soundEnabled )
				{
					settingsMenu.setMarked( 0, true );
					settingsMenu.setMarked( 1, false );
					settingsMenu.select( 0 );
				}
				else
				{
					settingsMenu.setMarked( 0, false );
					settingsMenu.setMarked( 1, true );
					settingsMenu.select( 1 );
				}
				
				if( savedSetting == 1 )
				{
					GameScreen2.loadLanguage( settingsMenu, 2 );
					
					// Nodes after key 1 are the languages. Entries whose path differs from the
					// current resource path keep only bit 0 of their flags.
					for( ListNode ln = settingsMenu.getNode( 1 ).next;
						ln != null; ln = ln.next )
					{
						if( ln.lines[ 1 ].compareTo( canvas.resourcePath ) != 0 )
							ln.flags &= 1;
						else
							if( pendingSave == 1 )
							{
								pendingSave = 0;
								settingsMenu.select( ln.key );
							}
					}
				}
				
				showMenu( settingsMenu );
				
				String s;
				
				if( settingsMenu.selected.key >= 2 )
					s = canvas.commonTexts[ 5 ][ 0 ] + settingsMenu.selected.lines[ 0 ];
				else
					s = settingsMenu.selected.lines[ 0 ];
					
				canvas.setLabel( canvas.labelBox, s, 2, null );
				canvas.labelBox.reset( App.now, 2 );
				canvas.headerBox.setup( 120, 0, 212, 14, true, 4, 100, false );
				canvas.setLabel( canvas.headerBox, canvas.commonTexts[ 6 ][ 0 ], 2, null );
				canvas.headerBox.reset( App.now, 2 );
				setState( screenTarget );
				break;
			}
			
			
			case 12:
				canvas.showOverlay = false;
				alarm.rewind();
				alarm.start();
				playbackCount = 0;
				setState( screenTarget );
				break;
			
			case 14:
				expireTime = App.now + 5000;
				canvas.showOverlay = true;
				alarm.rewind();
				// The deadline is set when this screen is built, so time spent in the setup pages
				// does not count against it.
				deadline = timeLeft + App.now;
				setState( screenTarget );
				break;
			
			case 15:
			{
				try
				{
					canvas.setLabel( canvas.footerBox, canvas.gameTexts[ 0 ], 2, null );
					canvas.footerBox.reset( App.now, 2 );
				}
				catch( Exception e )
				{
				}
				
				setState( screenTarget );
				break;
			}
			
			case 16:
				setState( screenTarget );
				break;
			
			case 17:
				settingsMenu.clear();
				loadMenuFile( settingsMenu, "/menu_vibra.txt", -1, 14 );
				settingsMenu.select( vibraMode );
				showMenu( settingsMenu );
				setState( screenTarget );
				break;
			
			case 18:
			{
				canvas.setLabel( canvas.footerBox, canvas.gameTexts[ 1 ], 2, null );
				canvas.footerBox.reset( App.now, 2 );
				setState( screenTarget );
				break;
			}
			
			case 19:
			{
				canvas.setLabel( canvas.footerBox, canvas.gameTexts[ 2 ], 2, null );
				canvas.footerBox.reset( App.now, 2 );
				setState( screenTarget );
				break;
			}
			
			
			case 20:
			{
				canvas.setLabel( canvas.footerBox, canvas.gameTexts[ 3 ], 2, null );
				canvas.footerBox.reset( App.now, 2 );
				setState( screenTarget );
				break;
			}
			
			case 21:
				settingsMenu.clear();
				loadMenuFile( settingsMenu, "/menu_light.txt", -1, 14 );
				settingsMenu.select( lightMode );
				showMenu( settingsMenu );
				setState( screenTarget );
				break;
			
			
			case 22:
			{
				int index;
				StringTable st = new StringTable();
				settingsMenu.clear();
				// The entry keyed -1 comes first and stands for no level; levels 0 to count-1
				// follow, each labelled `gameTexts[5]` plus its number from 1.
				settingsMenu.addTextItem( -1, canvas.gameTexts[ 4 ], 3 );
				st.open( canvas.resourcePath + "/sound_details.txt", 0 );
				int count = Integer.parseInt( st.readNext() );
				
				for( index = 0; index < count; index++ )
				{
					String ss[] = new String[ 1 ];
					ss[ 0 ] = canvas.gameTexts[ 5 ] + ( index + 1 );
					settingsMenu.addItem( index, ss, 3 );
				}
				
				st.close();
				
				// A soundLevel of -1 selects the no-level entry.
				if( soundLevel >= -1 )
					settingsMenu.select( soundLevel );
				else
					settingsMenu.select( 0 );
				showMenu( settingsMenu );
				setState( screenTarget );
				break;
			}
			
			
			case 23:
				// The intro starts with the first delay, 1000 ms.
				delayIndex = 0;
				nextDelayTime = App.now + introDelays[ delayIndex ];
				canvas.loadIntroImages();
				setState( screenTarget );
				break;
			
			
			case 26: // Link
			{
				try
				{
					canvas.setLabel( canvas.footerBox, canvas.gameTexts[ 6 ], 2, null );
					canvas.footerBox.reset( App.now, 2 );
				}
				catch( Exception e )
				{
				}
				
				setState( screenTarget );
				break;
			}
			
			default:
				break;
		}
	}
	
	
	private int getDelayMillis( int level )
	{
		StringTable st = new StringTable();
		st.resourcePath = canvas.resourcePath + "/sound_details.txt";
		// Entries are read in pairs from index 2: level 0 reads entry 2 and level 3 reads entry 8.
		int millis = Integer.parseInt( st.readText( ( level << 1 ) + 2 ) );
		st.close();
		return millis;
	}
	
	
	private void saveSettings()
	{
		try
		{
			// The store is deleted before it is written, so it holds one record, the one that
			// state 10 reads as the first.
			RecordStore.deleteRecordStore( "settings" );
		}
		catch( Exception e )
		{
		}
		
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore( "settings", true );
		}
		catch( Exception e )
		{
		}
		
		if( rs != null )
		{
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream( baos );
				dos.writeUTF( canvas.localePath );
				dos.writeUTF( canvas.resourcePath );
				dos.writeInt( savedSetting );
				byte[] buffer = baos.toByteArray();
				rs.addRecord( buffer, 0, baos.size() );
				
				dos.close();
				baos.close();
				rs.closeRecordStore();
			}
			catch( Exception e )
			{
				try
				{
					rs.closeRecordStore();
				}
				catch( Exception e2 )
				{
				}
			}
		}
	}
	
	
	private void saveAlarm()
	{
		// The alarm is stopped first so that the new entries and stamp are saved while it is not
		// playing.
		alarm.stop();
		
		// target is 0 when lightMode is 0, otherwise 3. pattern is 0 when vibraMode is 0;
		// otherwise it is 5 when lightMode is 0 and 2 when it is set. For example, light 1 with
		// vibra 1 gives target 3 and pattern 2.
		int target = ( lightMode == 0 ? lightMode : 3 );
		int pattern = ( vibraMode == 0 ? vibraMode : ( lightMode == 0 ? 5 : 2 ) );
		
		if( lightMode != 0 || vibraMode != 0 )
			alarm.add( target, -1, -1, 0, pattern, 5000 );
		
		// A level of -1 means no level and matches the key -1 entry built for screen 22.
		// soundSeconds holds whole seconds, so a 2500 ms delay is written back as 2000.
		if( soundLevel != -1 )
			alarm.add( target, -1, soundLevel, soundSeconds * 1000, 0, soundSeconds * 1000 );
		
		alarm.stamp = timeLeft;
		
		// Saved under "ghost", the name that screen 15 loads from.
		alarm.save( "ghost" );
	}
	
}
