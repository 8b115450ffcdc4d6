/*
 * Declares one callback that sets up a game from the parent and a GameClient.
 */
package unnamed;

import com.belralia.boardgames.midp.Games;

public interface GameInitializer {
	public void initialize(Games parent, GameClient pageProvider);
}
