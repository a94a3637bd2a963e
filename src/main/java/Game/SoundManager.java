/*
 * Manages sound slots on top of MMAPI. Each slot holds a Player created from an in-memory byte
 * array, alongside parallel arrays for loop flag, saved media time, start time and play state (1
 * while playing is requested, 0 when stopped). loadSound reuses the first empty slot, or grows the
 * arrays by one, and returns the slot index that playSound, stopLoadedSound and releaseSound then
 * take. The most recently constructed instance is registered as listener on each loaded player.
 * Results are 1 for success, 0 when there is nothing to act on, -2 on an exception and -3 when
 * sound is disabled.
 */
package Game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener
{
		private static boolean enabled = true;					// Whether sound is enabled
		private static long remainingTime = 0;					// Remaining timer ticks
		private static boolean timerActive = false;				// Whether timer is active
		public static int volume = 50;
		private static boolean muted = false;					// Whether sound is muted
		private static VolumeControl vc;						// Current volume control reference
		private static int playerCount = 0;						// Number of slots for players
		private static boolean[] loopFlags;						// Array of loop flags
		private static long[] mediaTimes;						// Array of timings on media
		private static long[] startTimes;						// Array of time when playback was started
		private static int[] playStates; 						// Array of playback states
		
		private static Player []players = null;					// Loaded players
		private static SoundManager instance;					// Reference to singleton instance
		
		public SoundManager ()
		{
			instance = this;
			new String("no error");			
		}
		/**
		 * Clamps to 0 to 100 and sets the level on every open player, returning the clamped value.
		 * The stored volume, which later loads use, changes only when not muted.
		 */
		public static int setVolume(int vol)
		{
			if(vol > 100)vol = 100;

			if(vol < 0) vol = 0;

			if (!muted)
			{
				SoundManager.volume = vol;
			}
			for (int i = 0; i < playerCount; i++)
			{
				// Set it in all players
				if ((players[i] != null) && (players[i].getState() != Player.CLOSED))
				{
					vc = (VolumeControl) players[i].getControl("VolumeControl");
					vc.setLevel(Math.max(vol,0));
				}
			}
			return vol;
		}
		/**
		 * While active, counts down by one on each call; the first call after reaching 0
		 * deactivates the timer.
		 */
		private static void decrementTimer()
		{
			if (timerActive)
			{
				if (remainingTime <= 0)
				{
					remainingTime = 0;
					timerActive = false;
				}
				else
				{
					remainingTime --;
				}
			}
		}
		public static void updateTimer()
		{
			decrementTimer();
		}
	
		/**
		 * Finds the reporting player's slot by identity, falling back to slot 0 when no slot
		 * matches. At end of media, a non-looping slot is marked stopped. When the device becomes
		 * unavailable, the current position is saved and the player stopped. When it becomes
		 * available again, only slots still marked playing restart, with their loop count
		 * reapplied (-1 means endless).
		 */
		public final void playerUpdate(Player player, String event, Object eventData)
		{
				int i = 0;
				for (int k = 0; k < players.length; k++)
				{
					if (players[k] == player)
					{
				        i = k;
					}
				}

				try
				{
				    if (event.equals(PlayerListener.END_OF_MEDIA) && (player.getState() != Player.CLOSED))
					{
						if (loopFlags[i])
						{
							return;
						}
						playStates[i] = 0;
						return;
					}

				    if (event.equals(PlayerListener.DEVICE_UNAVAILABLE) && (player.getState() != Player.CLOSED))
					{
						mediaTimes[i] = player.getMediaTime();
						player.stop();
						return;
					}

				    if (event.equals(PlayerListener.DEVICE_AVAILABLE) && (player.getState() != Player.CLOSED))
					{
						if (playStates[i] == 1)
						{
							if (loopFlags[i])
							{
								player.setLoopCount(-1);
							}
							else
							{
								player.setLoopCount(1);
							}
							player.start();
						}
					}
				}
				catch (Exception exception)
				{
					new StringBuffer().append("MADMedia::playerUpdate: ").append(exception.getMessage()).toString();
				}
		}
		/**
		 * Allocates only when no slots exist yet, returning 1; otherwise returns 0 and leaves the
		 * arrays untouched. Start times begin at -1, meaning not started.
		 */
		public static int allocatePlayers(int count)
		{
				int i = 0;
				if (playerCount != 0)
				{
					return 0;	// Already allocated
				}
				playerCount = count;
				if((players == null) || (players.length <= 0))
					players = new Player[playerCount];
		        else return 0;

				loopFlags = new boolean[playerCount];
				for (i = 0; i < playerCount; i++)
					players[i] = null;

				for (i = 0; i < playerCount; i++)
					loopFlags[i] = false;

				mediaTimes = new long[playerCount];
				for (i = 0; i < playerCount; i++)
				    mediaTimes[i] = 0;

				startTimes = new long[playerCount];
				for (i = 0; i < playerCount; i++)
				    startTimes[i] = -1;

				playStates = new int[playerCount];
				for (i = 0; i < playerCount; i++)
					playStates[i] = 0;

				return 1;
		}
		/**
		 * Grows all five parallel arrays by one, copying the existing slots and setting up the new
		 * last slot as empty; from zero slots it hands off to allocatePlayers(1).
		 */
		private static void growPlayerArray()
		{
			if (playerCount == 0)
			{
				allocatePlayers(1);
				return;
			}
			playerCount = playerCount + 1;
			boolean newLoopFlags[] = new boolean[playerCount];
			long newMediaTimes[] = new long[playerCount];
			long newStartTimes[] = new long[playerCount];
			int newPlayStates[] = new int[playerCount];
			javax.microedition.media.Player newPlayers[] = new javax.microedition.media.Player[playerCount];
			int i;
			for (i = 0; i < (playerCount - 1); i++)
			{
				newPlayers[i] = players[i];
				newLoopFlags[i] = loopFlags[i];
				newMediaTimes[i] = mediaTimes[i];
				newStartTimes[i] = startTimes[i];
				newPlayStates[i] = playStates[i];
			}

			newPlayers[i] = null;
			newLoopFlags[i] = false;
			newMediaTimes[i] = 0;
			newStartTimes[i] = -1;
			newPlayStates[i] = 0;
			players = null;
			loopFlags = null;
			mediaTimes = null;
			startTimes = null;
			playStates = null;
			players = newPlayers;
			loopFlags = newLoopFlags;
			mediaTimes = newMediaTimes;
			startTimes = newStartTimes;
			playStates = newPlayStates;
		}
		public static int loadSound(byte data[], String type)
		{

				int i = 0;
				// Defaults to the index the new slot will get after growing; for example, with 3
				// full slots it uses slot 3, and the arrays grow to 4.
				int slot = playerCount;

				for (i = 0; i < playerCount; i++)
						if (players[i] == null)
						{
							slot = i;
							break;
						}

				if (slot == playerCount)
				{
						growPlayerArray();
				}

				try
				{
					// The player is realized before its VolumeControl is fetched, then given the
					// stored volume and mute state.
					players[slot] = Manager.createPlayer(new ByteArrayInputStream(data), type);
					players[slot].realize();
					vc = (VolumeControl)players[slot].getControl("VolumeControl");
					vc.setLevel(volume);
					vc.setMute(muted);
					players[slot].addPlayerListener(instance);
				}
				catch (Exception e)
				{
					// On failure the slot is closed and emptied so the next load can reuse it.
					new StringBuffer().append("MADMedia::loadSound -- ").append(e.toString()).append(": ").append(e.getMessage()).toString();
						if (players[slot] != null)
						{
							players[slot].close();
						}
						players[slot] = null;
						return -2;
				}
				return slot;
		}

		/**
		 * Stops, deallocates and closes the player, then empties the slot so loadSound can reuse
		 * it.
		 */
		public static int releaseSound(int slot)
		{
				int retcode = 0;
				try
				{
					if (players == null)
					{
								retcode = 0;
					}
					else
					if (players[slot] == null)
					{
							retcode = 0;
					}
					else
					{
							players[slot].stop();
							players[slot].deallocate();
							players[slot].close();
							players[slot] = null;
							retcode = 1;
					}
				}
				catch (Exception e)
				{
					new StringBuffer().append("MADMedia::releaseSound -- ").append(e.toString()).append(": ").append(e.getMessage()).toString();
						retcode = -2;
				}
				return retcode;
		}
		public static int playSound(int slot)
		{
			return playLoadedSound(slot, false);
		}
		private static int playLoadedSound(int slot, boolean loop)
		{
				int retcode = 0;

				if(!SoundManager.enabled) return -3;
				// The loop flag is stored even when the slot turns out to be empty.
				loopFlags[slot] = loop;
				try
				{
					if (players == null)
					{
							retcode = 0;
					}
					else
					if (players[slot] == null)
					{
							retcode = 0;
					}
					else
					{
							startTimes[slot] = System.currentTimeMillis();
							mediaTimes[slot] = 0;
							// Marking the slot as playing lets a returning device restart it in
							// playerUpdate.
							playStates[slot] = 1;
							// Loop count can't be changed while started or closed
							if (players[slot].getState() != Player.STARTED && players[slot].getState() != Player.CLOSED)
							{
								if (loop)
								{
									players[slot].setLoopCount(-1);
								}
								else
								{
									players[slot].setLoopCount(1);
								}
							}
							players[slot].start();
							retcode = 1;
					}
				}
				catch (Exception e)
				{
						new StringBuffer().append("MADMedia::playLoadedSound (").append(slot).append(") -- ").append(e.toString()).append(": ").append(e.getMessage()).toString();
					// On a failed start, deallocates every other loaded player to free resources
					// and tries once more; -2 if that also fails.
					try
					{
						for (int i = 0; i < playerCount; i++)
							if ((i != slot) && (players[i] != null))
							{
									players[i].deallocate();
							}

						players[slot].start();
						retcode = 1;
					}
					catch (Exception exception1)
					{
							retcode = -2;
					}
				}
				return retcode;

		}
		/**
		 * Marks the slot stopped, stops it and rewinds to time 0 unless unrealized, so the next
		 * play starts from the beginning.
		 */
		public static int stopLoadedSound(int slot)
		{
				int retcode = 0;

				if( !SoundManager.enabled )return -3;
				try
				{
						if (players == null)
						{
								retcode = 0;
						}
						else
						if (players[slot] == null)
						{
								retcode = 0;
						}
						else
						{
								startTimes[slot] = -1;
								mediaTimes[slot] = 0;
								playStates[slot] = 0;
								players[slot].stop();
								if (players[slot].getState() != Player.UNREALIZED)
								{
									players[slot].setMediaTime(mediaTimes[slot]);
								}
								retcode = 1;
						}
				}
				catch (Exception e)
				{
						new StringBuffer().append("MADMedia::stopLoadedSound (").append(slot).append(") -- ").append(e.toString()).append(": ").append(e.getMessage()).toString();
						retcode = -2;
				}
				return retcode;
		}
}
