//-----------------------------------------------------------------------------
/**
 *	Loads a state's resources in the background.
*/
public final class LoaderThread extends Thread {	
//-----------------------------------------------
	/** Link to the game. */
	public GameCanvas game;	
	/** State to load. */
	public int state = -1;
	
	
//-----------------------------------------------
	/** Percentage of loading completed. */
	public static int progress = 0;
	
	
//-----------------------------------------------
	/** Initialize data. */
	public LoaderThread(GameCanvas _game, int _state) {
		game = _game;
		state = _state;
	
		// Set in the constructor, so the loading state shows before the thread runs.
		game.setState(-2);
		
		progress = 0;
	}
	
	
//-----------------------------------------------
	/** Run the data loading. */
	public final void run() {
		yield();		
		while (!game.prepareResources(state))
			yield();

		progress = 100;
		yield();
		
		// The state changes only after progress reaches 100.
		game.setState(state);
	}

}
