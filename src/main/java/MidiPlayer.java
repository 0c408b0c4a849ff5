/*
 * Loads and controls the game's background music: the constructor creates one MIDI player per
 * entry in trackNames from the /mid/ resources, realizing and prefetching each so it can start
 * quickly. The players sit in a static array shared by the static methods, so a MidiPlayer must be
 * constructed before any of them is called. playSound stops every track before restarting the
 * chosen one from the start, so one track plays at a time.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer
{
	
	//要播放的midi文件名，编号0起
	static String[] trackNames =
		{		
			"menu.mid", 
			"shanjiao.mid", 
			"cunzi.mid", 
			"shulin.mid", 
			"dongxue.mid",
			"6.mid"
		};
		
	//创建播放器
	private static Player[] players = new Player[trackNames.length];
	
	//是否静音
	static int muted = 0;
	static int currentTrack = 0;

	/**
	* Create new midi player
	*/
	public MidiPlayer()
	{
		for (int i = 0; i < players.length; i++)
		{
			//读取/mid/目录下的midi文件
			InputStream is = getClass().getResourceAsStream ("/mid/"+trackNames[i]);
			try {
				players[i] = Manager.createPlayer (is, "audio/midi");
				players[i].realize ();
				players[i].prefetch ();
				//循环播放，最后一首不循环
				if ( i == 5) {
					players[i].setLoopCount (0);
				} else {
					players[i].setLoopCount (-1);
				}
			}
			catch (Exception e) {
				e.printStackTrace ();
			}	 
		}
	}

	/**
	* Start track
	*/

	//开始播放
	public static void playSound(int index)
	{
		// Any nonzero muted value skips playback entirely, including stopping the track already
		// playing.
		if (muted==0) {
			stopSound();
			try 
			{
				if (players[index].getState () != Player.STARTED) 
				{
					players[index].setMediaTime (0);
					players[index].start();
				}	
			} 
			catch (MediaException e)
			{} 
			catch (Exception e)
			{}
		}	
	}

	/**
	* Stop track
	*/
	public static final void stopTrack (int index)
	{
		//MediaException异常处理
		try
		{		
			players[index].stop();
		} 
		catch (MediaException e)
		{}
	}
	
	/**
	* Stop other tracks
	*/
	public static final void stopOtherTracks (int index)
	{
		// Only the track at index keeps playing; the others are stopped whatever their state.
		for (int j=0; j < players.length; j++) 
		{
			if (j != index)
			{
				//MediaException异常处理
				try
				{		
					players[j].stop();
				} 
				catch (MediaException e)
				{}
			}			
		}		 
	}

	/**
	* 停止所有曲目
	*/
	public static final void stopSound()
	{
		for (int j=0; j < players.length; j++)
		{
			// MediaException异常处理
			try
			{		
				players[j].stop();
			} 
			catch (MediaException e)
			{}			
		}		 
	}
	
	/**
	* Finalize all players
	*/
	public static final void closeAllPlayers()
	{
		for (int i=0; i < players.length; i++)
		{
			players[i].close();
		}
	}

}
