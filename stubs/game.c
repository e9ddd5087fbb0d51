/* Stand-in for the game's native library, which SexyMaid loads as "game": the engine is not
 * rebuilt here, so the build compiles this empty file into libgame.so for the machine. */
