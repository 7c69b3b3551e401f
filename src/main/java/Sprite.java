import javax.microedition.lcdui.Image;

/**
 * The Sprite class controls a single sprite in the game world.
 * This could be the player sprite, an enemy or an item.
 * The Sprite class handles the movement and collision detection for all
 * objects within the game.
 * 
 * The sprite is rendered by the main game canvas.
 */
public final class Sprite {
    // Reference to the main game canvas
    private GameEngine world;
    // Position of the sprite in pixels
    public int pixelX, pixelY;
    // Position of the sprite (target) in tiles
    public int targetCol, targetRow;
    // Position of the sprite in tiles
    public int tileCol, tileRow, nextCol, nextRow;
    // Index into the world's direction offsets used with the player's position when following
    public int offsetIndex = 0;
    // Is this sprite the player?
    boolean isPlayer = false;
    // Movement counter
    public int stepCount = 0;
    // Is the sprite prevented from moving?
    boolean frozen = false;
    /**
     * Not read or written by any code in this class.
     */
    int clipBottom = 0;
	// Hit box / collision rectangle for the sprite. 0 = X / 1 = y
    public int[] hitBox = new int[] { 15, 18 };
	// Current facing (1=up / 2=down / 3=left / 4=right)
    public int facing = 1;
	// Current path step
    public int pathStep = 0;
	// Set to current time +5000 after a contact to prevent immediate re-contact
    public long cooldownUntil = 0;    
	// Animation frames for this sprite
    public Image[] frames = null;
	// Current animation frame
    public int animFrame = 15;
	// Fall height for falling and flying sprites
    public int fallHeight = 0;
	// 0 = not picked up / 1 = picked up
	public int pickedUp = 0;
	// Timed sprite - time when the sprite expires
    long expiresAt = 0;
	// Followers follow the player until this time
    long followUntil = 0;
	// Sprite is stunned until this time
    long stunUntil = 0;
	// Type of sprite - player / item / follow etc.
    public String type;
	/**
	 * The label is set on creation - for items this holds the value
	 */
    public String label;
	// Initial speed
    public int speed = 5;

	// Orientation and movement
    int dx = 0;
    int dy = 0;
    int lastDx = 0;
    int lastDy = 0;
	
	/**
	 * Initialize a new sprite
	 * @param world the world canvas reference
	 * @param type the type of sprite (player / item / follow etc.)
	 * @param label the sprite label (for items the item number)
	 * @param tileX initial X position in pixels (left edge of the tile)
	 * @param tileY initial Y position in pixels (top edge of the tile)
	 * @param speed sprite speed
	 */
    public Sprite(GameEngine world, String type, String label, int tileX, int tileY, int speed) {
        // Store a reference to the main game canvas (world)
        this.world = world;
        // Set the type and label
        this.type = type;
        this.label = label;
        // Set the speed
        this.speed = speed;
        // Calculate the initial pixel position
        // (This will be in the centre of the tile not the top left)
        this.pixelX = tileX + this.world.tileWidth / 2;
        // Example: with 32-pixel tiles, tileX 64 gives pixelX 80, the centre of column 2.
        this.pixelY = tileY + this.world.tileHeight / 2;
        // Calculate the initial tile X/Y from the pixel position
        nextCol = tileCol = pixelX / this.world.tileWidth;
        // Tile indices come from the centred pixel position, so they name the tile the sprite was
        // placed on, not the one left of or above it.
        nextRow = tileRow = pixelY / this.world.tileHeight;

        // Player
        if (type.equals("player")) {
        	// Set the hit box for the new sprite (rectangle centred)
        	hitBox[0] = 25;
        	hitBox[1] = 34;
        	isPlayer = true;
        	facing = 2;
        	// The player keeps targetCol and targetRow at 0 and is never given a random facing;
        	// its movement comes from the pressed buttons.
        	return;

        // Follow sprites - these follow the player
        } else if (type.equals("follow")) {
        	// Set the hit box for the new sprite (rectangle centred)
        	hitBox[0] = 18;
        	hitBox[1] = 41;
        	// Follow sprites fall through to the random facing and random target below, and the
        	// speed passed in is replaced.
        	this.speed = 3;
        	
        // Beer goggles power up
        } else if (type.equals("beer")) {
        	// Auto-expire after 10 seconds
        	expiresAt = System.currentTimeMillis() + 10 * 1000;
        	// No movement for this sprite
			return;
			
		// Tool
        } else if (type.equals("tool")) {
			// Auto-expire after 10 seconds
			expiresAt = System.currentTimeMillis() + 10 * 1000;
        	// Set the hit box for the new sprite (rectangle centred)
        	hitBox[0] = 20;
        	hitBox[1] = 20;
			// Show a special tile for this sprite's type
			this.world.map[tileRow][tileCol] = 7001;
			// The tile is written at creation, and isExpired ends a tool once this tile reads 0,
			// so anything that clears the tile also removes the sprite.
			return;
			
		// Pill
        } else if (type.equals("pill")) {
			// Auto-expire after 10 seconds
			expiresAt = System.currentTimeMillis() + 10 * 1000;
        	// Set the hit box for the new sprite (rectangle centred)
        	hitBox[0] = 20;
        	hitBox[1] = 20;
			// Show a special tile for this sprite's type
			this.world.map[tileRow][tileCol] = 628;
			return;

		// Mushroom
        } else if (type.equals("mushroom")) {
			// Auto-expire after 10 seconds
			expiresAt = System.currentTimeMillis() + 10 * 1000;
        	// Set the hit box for the new sprite (rectangle centred)
        	hitBox[0] = 20;
        	hitBox[1] = 20;
			// Show a special tile for this sprite's type
			this.world.map[tileRow][tileCol] = 629;
			return;
			
        // Falling object
        } else if (type.equals("fall")) {
        	// Set the hit box for the new sprite (rectangle centred)
        	hitBox[0] = 26;
        	// Fall sprites return here with targetCol and targetRow left at 0 and facing left at
        	// 1.
        	hitBox[1] = 15;
			// Initial fall height is the screen height
        	fallHeight = GameEngine.screenHeight;
        	
        	// No movement for this sprite
        	return;

        // Flying object
        } else if (type.equals("fly")) {
        	// Set the hit box for the new sprite (rectangle centred)
        	hitBox[0] = 40;
        	hitBox[1] = 41;
        	
        	// Fly sprites keep the default facing and no target; update only moves them left by
        	// speed.
        	return;

        // Static item
        } else if (type.equals("item")) {
        	// Set the hit box for the new sprite (rectangle centred)
        	hitBox[0] = 25;
        	hitBox[1] = 25;
        	
			// Get the item type
			int itemType = Integer.parseInt(label);
			// Reset the count
			int count = 0;

			// Point to 'other' tiles
			if (itemType>=5) {
				facing = 2;
				// Item numbers 5 and up use the facing-2 set of tiles and count from 0 again, so
				// item 7 gives facing 2 and count 2, which becomes a label of "50".
				count = itemType-5;
			} else {
				facing = 1;
				count = itemType;
			}
			
			// Set the label to the item value
			this.label = "" + (count*25);
        	
        	// From here on the label holds the value (count times 25), not the item number; a
        	// label that is not an integer makes parseInt throw here.
        	return;
        	
        // All other sprites
        } else {
        	// Set the hit box for the new sprite (rectangle centred)
        	hitBox[0] = 13;
        	hitBox[1] = 29;
        }
        
        // Start with a random facing (up, down, left or right)
        facing = GameEngine.randomInt(4) + 1;

        // Random target
        targetCol = GameEngine.randomInt(this.world.map[0].length);
        // randomInt is given the row length and the row count as bounds, so the target is picked
        // from inside the map, assuming it returns 0 up to bound minus 1.
        targetRow = GameEngine.randomInt(this.world.map.length);
    }

    /**
     * Replaces any earlier frames with a single-frame array.
     */
    final void setImage(Image image) {
    	this.frames = new Image[1];
    	this.frames[0] = image;
    }
    
	/**
	 * Activate the sprite - triggered by player collisions on followers or if
	 * the sprite is "collected"
	 */
    public final void activate() {
    	// Followers
		if ((type.equals("follow"))&&(world.talkingSprite==null)) {
			// Only restart once the last follow period is over by more than 1 second
			if ((System.currentTimeMillis()-followUntil)>1000) {
				// Follow for another 60 seconds...
				followUntil = System.currentTimeMillis() + 60 * 1000;
			}
			
		// Talkers
		} else if (type.equals("stalk")) {
			// Start talking
			world.talkingSprite = this;
			
		// Beer goggles
		} else if (type.equals("beer")) {
			// Collecting beer ends it at once: with expiresAt 0, isExpired reports true on the
			// next check.
			world.speedBoost = 5000;
			// Set the expiry time to now
			expiresAt = 0;
			world.needBeer = false;
			// Hide the hint
			world.hint = "";

		// Fall (don't collect until fall ends)
		} else if (type.equals("fall")) {
			// Collection only goes ahead once fallHeight is at least the hit box height; below
			// that, activate returns without effect.
			if (fallHeight<hitBox[1]) {
				return;
			}
		
		// Items
		} else if (type.equals("item")) {
			pickedUp = 1;
			// Marks the item so that isExpired reports true and it can be removed.
			return;
			
		// Flying items
		} else if (type.equals("fly")) {
			// While a stun is running, further contacts do not extend it; the player is stopped
			// and stunUntil is set only once the last stun has ended.
			if (world.player.stunUntil<System.currentTimeMillis()) {
				// Stop the player
				world.player.dx = 0;
				world.player.dy = 0;
				// Do nothing for 2 seconds...
				world.player.stunUntil = System.currentTimeMillis()+2000;
			}
		}
    }
    
	/**
	 * Perform collection for this sprite.
	 * @param collectionType
	 * @param value
	 */
    public final void onPickup(String collectionType, int value) {
		// Just log this for now...
    	GameEngine.showError(""+this+" picked up: "+collectionType+" / "+value);
    }
    
    /**
     * Returns -1 once the follow time has passed, otherwise 1 to 11 from the share left of 60
     * seconds. Example: 35 seconds left gives 58 percent, so level 6; a full 60 seconds gives 11.
     */
    public final int getFollowTimeLevel() {
    	// Expired?
		if ((followUntil-System.currentTimeMillis())<0) {
			// Also the result for a sprite that never followed, since followUntil starts at 0.
			return -1;
		// Start at 60 seconds remaining...
		} else {
			// % of total time
			long timeLeft = ((followUntil-System.currentTimeMillis())*100)/(60*1000);
			// Not more than 100%
			if (timeLeft>100) {
				// Guards against more than 60 seconds remaining, so the level never goes above 11.
				timeLeft = 100;
			}
			// Not less than 0%
			if (timeLeft<0) {
				timeLeft = 0;				
			}
			// Return level
			return ((int)timeLeft/10)+1;
		}
    }
    
	/**
	 * Check if this timed sprite has expired
	 */
    public final boolean isExpired() {
		// Timed item
		if ((type.equals("beer")) && ((expiresAt - System.currentTimeMillis()) < 0)) {
			// Beer uses a negative time difference, so it is still live at the exact expiry
			// millisecond.
			return true;
		// Falling objects
		} else if ((type.equals("fall"))&&(fallHeight<=0)) {
			
			// Fall sprites end when they reach the ground; update clamps fallHeight to 0.
			return true;
		// Flying objects
		} else if ((type.equals("fly"))&&(pixelX<-hitBox[0])) {
			// Fly sprites end once they have moved fully off the left edge, past their own hit box
			// width.
			return true;
		// Items
		} else if ((type.equals("item"))&&(pickedUp>0)) {
			return true;
		} else if ((type.equals("tool")) && (world.map[tileRow][tileCol] == 0)) {
			// A tool with no expiry check here lasts until update clears its tile once the timer
			// has run out.
			return true;
		} else if ((type.equals("pill")) && ((expiresAt - System.currentTimeMillis()) < 0)) {
			// Clear the special tile
			world.map[tileRow][tileCol] = 0;
			// Pill and mushroom clear their own tile on expiry; the later checks catch the case
			// where the tile was cleared first.
			return true;
		} else if ((type.equals("mushroom")) && ((expiresAt - System.currentTimeMillis()) < 0)) {
			// Clear the special tile
			world.map[tileRow][tileCol] = 0;
			return true;
		} else if ((type.equals("pill")) && (world.map[tileRow][tileCol] == 0)) {
			return true;
		} else if ((type.equals("mushroom")) && (world.map[tileRow][tileCol] == 0)) {
			return true;
		}
		// Any type not listed, including follow, stalk and the player, never expires here.
		return false;
    }
    
	/**
	 * Update the position for an animated sprite based on the direction and speed of travel
	 */
	public final void update() {
		// Update the tile position (target and beginnings)
		nextCol = tileCol = pixelX/world.tileWidth;
		// Tile and next tile are recomputed from pixels each frame; nextCol and nextRow stay equal
		// to the current tile unless a move below changes them.
		nextRow = tileRow = pixelY/world.tileHeight;
		int directCol = tileCol;
		// The tile before the move, passed to canEnter next to the proposed tile.
		int directRow = tileRow;
        
		// Follow sprites
		if (type.equals("follow")) {
			// Inside a block? Ignore and let bounce take over
			if (world.map[tileRow][tileCol]<0) {
				// Reset
				stepCount = 0;
				// A negative map value counts as a block, so the sprite stands still facing down.
				facing = 2;

			// Catch up with the player...
			} else {
				// Reset
				dx = 0; dy = 0;
				// Move towards the target (vertical movement by 2/3 to slow down the 'effective' speed)
				if (tileCol>targetCol) {
					facing = 3;
					dx = -speed;
					nextCol = (pixelX + dx)/world.tileWidth;
				} else if (tileRow>targetRow) {
					facing = 1;
					// Example: speed 5 gives dy of 3 (10 / 3 rounded down), so vertical steps run
					// slower than horizontal ones.
					dy = -(speed*2)/3;
					nextRow = (pixelY + dy)/world.tileHeight;
				} else if (tileCol<targetCol) {
					facing = 4;
					dx = speed;
					nextCol = (pixelX + dx)/world.tileWidth;
				} else if (tileRow<targetRow) {
					facing = 2;
					dy = (speed*2)/3;
					nextRow = (pixelY + dy)/world.tileHeight;
				}

				// Blocked? Stop
				if (!world.canEnter(this, directCol, directRow, nextCol, nextRow)) {
					dx = 0; dy = 0;
				// Allow movement - update the actual pixel position
				} else {
					// Check the sprite hasn't touched the edge..
					if ((pixelX+dx)<hitBox[0]/2) {
						// Only the left edge is checked here; other edges rely on canEnter.
						dx=0;
					}
					// Move the sprite
					pixelX += dx;
					pixelY += dy;
				}

				// Remember the movement
				lastDx = dx;
				// lastDx and lastDy are set to the current move just before the check below, so
				// the "not moving" test is the same as dx and dy both being 0.
				lastDy = dy;

				// Move towards the target
				// Target = player
				if (followUntil-System.currentTimeMillis()>0) {
					targetCol = world.player.tileCol + world.directions[offsetIndex][0];
					// Each follower keeps its own spot relative to the player through offsetIndex
					// into world.directions.
					targetRow = world.player.tileRow + world.directions[offsetIndex][1];
				// Target = random
				} else {
					// Not moving - choose a new target
					if ((dx==0)&&(dy==0)&&(lastDx==0)&&(lastDy==0)) {
						try {
							if (pathStep==0) {
								// A current tile of 0 gives randomInt a bound of 0; the empty
								// catch keeps the old target and pathStep still moves on.
								targetCol = GameEngine.randomInt(tileCol);
								targetRow = GameEngine.randomInt(tileRow);
							} else if (pathStep==1) {
								targetCol = tileCol + GameEngine.randomInt(Math.abs(world.map[0].length-tileCol));
								targetRow = GameEngine.randomInt(tileRow);
							} else if (pathStep==2) {
								targetCol = tileCol + GameEngine.randomInt(Math.abs(world.map[0].length-tileCol));
								targetRow = tileRow + GameEngine.randomInt(Math.abs(world.map.length-tileRow));
							} else {
								targetCol = GameEngine.randomInt(tileCol);
								targetRow = tileRow + GameEngine.randomInt(Math.abs(world.map.length-tileRow));
							}
						} catch (Exception e) {}
						// pathStep cycles 0 to 3, sweeping targets up-left, up-right, down-right
						// and down-left of the current tile.
						pathStep = (pathStep == 3) ? 0 : pathStep + 1;
					}
				}

				// No movement - reset the step count
				if ((dx==0)&&(dy==0)) {
					stepCount = 0;
				// Moved so update the animation step
				} else {
					// 4 keyframes, loop back to 0
					stepCount = (stepCount==3) ? 0 : stepCount + 1;
				}
			}
		
		// Talk sprites
		} else if (type.equals("stalk")) {
			// Inside a block? Ignore and let bounce take over
			if (world.map[tileRow][tileCol]<0) {
				// Reset the talking sprite
				if (world.talkingSprite==this) {
					if ((Math.abs(tileCol-world.player.tileCol)>6)||(Math.abs(tileRow-world.player.tileRow)>6)) {
						// A blocked talker only stops talking once it is more than 6 tiles away
						// from the player on either axis.
						world.talkingSprite = null;
					}
				}
				// Reset
				stepCount = 0;
				facing = 2;

			// Catch up with the player...
			} else {
				// Reset
				dx = 0; dy = 0;
				// Move towards the target (vertical movement by 2/3 to slow down the 'effective' speed)
				if (tileCol>targetCol) {
					facing = 3;
					dx = -speed;
					nextCol = (pixelX + dx)/world.tileWidth;
				} else if (tileRow>targetRow) {
					facing = 1;
					dy = -(speed*2)/3;
					nextRow = (pixelY + dy)/world.tileHeight;
				} else if (tileCol<targetCol) {
					facing = 4;
					dx = speed;
					nextCol = (pixelX + dx)/world.tileWidth;
				} else if (tileRow<targetRow) {
					facing = 2;
					dy = (speed*2)/3;
					nextRow = (pixelY + dy)/world.tileHeight;
				}

				// Blocked? Stop
				if (!world.canEnter(this, directCol, directRow, nextCol, nextRow)) {
					dx = 0; dy = 0;
				// Allow movement - update the actual pixel position
				} else {
					// Check the sprite hasn't touched the edge..
					if ((pixelX+dx)<hitBox[0]/2) {
						dx=0;
					}
					// Move the sprite
					pixelX += dx;
					pixelY += dy;
				}

				// Remember the movement
				lastDx = dx;
				lastDy = dy;

				// Move towards the target
				// Target = player
				if (world.talkingSprite==this) {
					// Too far away? Stop talking
					if ((Math.abs(tileCol-world.player.tileCol)>6)||(Math.abs(tileRow-world.player.tileRow)>6)) {
						world.talkingSprite = null;
						// Returning here skips the step count update for this frame.
						return;
					} else {
						targetCol = world.player.tileCol;
						// A talker aims for the tile just above the player.
						targetRow = world.player.tileRow-1;
					}
				// Target = random
				} else {
					// Not moving - choose a new target
					if ((dx==0)&&(dy==0)&&(lastDx==0)&&(lastDy==0)) {
						try {
							if (pathStep==0) {
								targetCol = GameEngine.randomInt(tileCol);
								targetRow = GameEngine.randomInt(tileRow);
							} else if (pathStep==1) {
								targetCol = tileCol + GameEngine.randomInt(Math.abs(world.map[0].length-tileCol));
								targetRow = GameEngine.randomInt(tileRow);
							} else if (pathStep==2) {
								targetCol = tileCol + GameEngine.randomInt(Math.abs(world.map[0].length-tileCol));
								targetRow = tileRow + GameEngine.randomInt(Math.abs(world.map.length-tileRow));
							} else {
								targetCol = GameEngine.randomInt(tileCol);
								targetRow = tileRow + GameEngine.randomInt(Math.abs(world.map.length-tileRow));
							}
						} catch (Exception e) {}
						pathStep = (pathStep == 3) ? 0 : pathStep + 1;
					}
				}

				// No movement - reset the step count
				if ((dx==0)&&(dy==0)) {
					stepCount = 0;
				// Moved so update the animation step
				} else {
					// 4 keyframes, loop back to 0
					stepCount = (stepCount==3) ? 0 : stepCount + 1;
				}
			}
		
		// Power ups / Other special objects
        } else if (type.equals("beer")) {
        	// No movement for this sprite
        	dx = 0;
        	dy = 0;
			return;
        	
		// Falling object
        } else if (type.equals("fall")) {
        	// Fall
        	if (fallHeight>0) {
				if (dy<20) {
					// dy grows by 2 each frame up to 20, so the fall speeds up and then runs at a
					// steady rate.
					dy += 2;
				}
        		fallHeight -= dy;
        	}
			if (fallHeight<0) {
				// Clamped to 0 so isExpired, which checks for a value of 0 or less, sees the
				// landing.
				fallHeight = 0;
			}
			return;

		// Flying object
        } else if (type.equals("fly")) {
        	// Fly
    		pixelX -= speed;
    		fallHeight -= dy;
        	// Accelerate the fall
    		if (dy!=0) {
    			// The fall only speeds up once something has made dy non-zero; a dy of 0 means
    			// level flight.
    			dy += 2;
    		}
    		// Reset on ground...
        	if (fallHeight<0) {
        		fallHeight =0;
        		dy = 0;
        	}

        	// Fly one frame at a time...
    		if (stepCount==2) {
    			stepCount = 0;
    		} else {
    			// Fly sprites loop through three frames, 0 to 2.
    			stepCount+=1;
    		}
    		return;

		// Tool (clear the tile when the timer expires)
		} else if (type.equals("tool")) {
			// Time expired
			if ((expiresAt - System.currentTimeMillis()) < 0) {
				// Clearing the tile is what ends the tool, through the map check in isExpired.
				world.map[tileRow][tileCol] = 0;
			}

        	// No movement for this sprite
        	dx = 0;
        	dy = 0;
			return;

		// Item
		} else if (type.equals("item")) {
        	// No movement for this sprite
        	dx = 0;
        	dy = 0;
			return;
			
		// Mushroom
		} else if (type.equals("mushroom")) {
			stepCount = 0;
        	// No movement for this sprite
        	dx = 0;
        	dy = 0;
			return;

		// Pill
		} else if (type.equals("pill")) {
			// Pill and mushroom are kept on fixed frames, 1 and 0.
			stepCount = 1;
        	// No movement for this sprite
        	dx = 0;
        	dy = 0;
			return;

		// All other sprites
        } else {
        	// Not stunned? Reset the movement
        	if (stunUntil<System.currentTimeMillis()) {
        		dx = 0;
        	}
        	if (stunUntil<System.currentTimeMillis()) {
        		// While stunned, dx and dy keep the values set in activate, which are 0 for the
        		// player.
        		dy = 0;
        	}

        	// Contact in progress - reset after 2 seconds
	    	if (expiresAt>0) {
	    		if ((System.currentTimeMillis()-expiresAt)>=2000) {
	    			expiresAt = 0;
	    			cooldownUntil = System.currentTimeMillis()+5000;
	    		}
	        	try {
					// animFrame counts up during a contact, and after it the count climbs back up
					// to 15 and stops there.
					animFrame++;
				} catch (Exception e) {
					animFrame = 0;
				}
	    		return;
	    	}

	    	// Basic movement
			if (!isPlayer) {
				// Touching the player? Start the contact for both sprites
	    		if ((System.currentTimeMillis()>cooldownUntil)&&(Math.abs(pixelX-world.player.pixelX)<15)&&(Math.abs(pixelY-world.player.pixelY)<10)) {
	    			// Both sprites share the same start time, so the player is held in the same
	    			// 2-second contact.
	    			expiresAt = world.player.expiresAt = System.currentTimeMillis();
	    			world.player.stepCount = 0;
					// A touching enemy sets no dx or dy this frame, so it stays in place.
					stepCount = 0;
					animFrame = 0;
	    		} else {
					// Move towards the target (vertical movement by 2/3 to slow down the 'effective' speed)
					if (tileCol>targetCol) {
						facing = 3;
						dx = -speed;
						nextCol = (pixelX + dx)/world.tileWidth;
					} else if (tileRow>targetRow) {
						facing = 1;
						dy = -(speed*2)/3;
						nextRow = (pixelY + dy)/world.tileHeight;
					} else if (tileCol<targetCol) {
						facing = 4;
						dx = speed;
						nextCol = (pixelX + dx)/world.tileWidth;
					} else if (tileRow<targetRow) {
						facing = 2;
						dy = (speed*2)/3;
						nextRow = (pixelY + dy)/world.tileHeight;
					}
					
					// Update the animation step
					stepCount = (stepCount==3) ? 0 : stepCount + 1;
	    		}

			// Player moves based on what buttons are active (unless stunned)
			} else if (stunUntil<System.currentTimeMillis()) {
				// Effect 1 reverses the controls, effect 2 doubles the speed
				int multiplier = (world.effectType==1) ? -1 : 1;
				// Reversed controls take priority: if effectType is 1, the speed is never doubled.
				if ((multiplier==1)&&(world.effectType==2)) {
					multiplier = 2;
				}
				
				// Tile 444 slows the player down to a third
				if (world.pressedLeft) {
					dx = -(speed*multiplier);
					if (world.map[tileRow][tileCol]==444) {
						// Integer division: a dx of 10 on tile 444 becomes 3.
						dx /= 3;
					}
					nextCol = (pixelX + dx)/world.tileWidth;
					facing = 3;
					stepCount = (stepCount==3) ? 0 : stepCount + 1;
				} else if (world.pressedRight) {
					dx = speed*multiplier;
					if (world.map[tileRow][tileCol]==444) {
						dx /= 3;
					}
					nextCol = (pixelX + dx)/world.tileWidth;
					facing = 4;
					stepCount = (stepCount==3) ? 0 : stepCount + 1;
				} else if (world.pressedUp) {
					dy = -(speed*multiplier);
					if (world.map[tileRow][tileCol]==444) {
						dy /= 3;
					}
					nextRow = (pixelY + dy)/world.tileHeight;
					facing = 1;
					stepCount = (stepCount==3) ? 0 : stepCount + 1;
				} else if (world.pressedDown) {
					dy = speed*multiplier;
					if (world.map[tileRow][tileCol]==444) {
						dy /= 3;
					}
					nextRow = (pixelY + dy)/world.tileHeight;
					facing = 2;
					stepCount = (stepCount==3) ? 0 : stepCount + 1;
				// Stopped? Reset step count
				} else {
					stepCount = 0;
				}
			}

			// Move if the sprite isn't frozen and the next tile can be entered
			if ((!frozen)&&(world.canEnter(this, directCol, directRow, nextCol, nextRow))) {
				// Check the sprite hasn't touched the edge..
				if ((pixelX+dx)<hitBox[0]/3) {
					// This edge margin is a third of the hit box width, against a half for follow
					// and talk sprites.
					dx=0;
				}
				// Move the sprite
				pixelX += dx;
				pixelY += dy;

					// Scroll the map with the player
					if (isPlayer) {
						// Move the canvas window around the player if we're nearing an edge
						int panToSides = 50;
						// Screen left.. Screen right.. Screen top / bottom
						if ((Math.abs(pixelX+world.scrollX)<panToSides)&&(world.scrollX<0)) {
							// Only one axis pans per frame, with horizontal panning checked first.
							world.scrollX -= dx;
						} else if ((Math.abs(pixelX+world.scrollX)>GameEngine.screenWidth-panToSides)&&(world.scrollX>GameEngine.screenWidth-world.mapWidth)) {
							// The view pans right only while more map is left to show, judged
							// against mapWidth.
							world.scrollX -= dx;
						} else if (((Math.abs(pixelY+world.scrollY)<panToSides)&&(world.scrollY<0))||((Math.abs(pixelY+world.scrollY)>GameEngine.screenHeight-panToSides)&&(world.scrollY>GameEngine.screenHeight-world.mapHeight))) {
							world.scrollY -= dy;
						}

						// At the left or top bounds, stop panning at offset 0
						if (world.scrollX>0) {
							// Offsets are 0 or negative, so clamping at 0 stops the view going
							// past the left and top edges.
							world.scrollX = 0;
						}
						if (world.scrollY>0) {
							world.scrollY = 0;
						}
					}
			} else {
				dx = 0;
				dy = 0;
			}

			// Remember the movement
			lastDx = dx;
			lastDy = dy;

			// Move towards the target
			// Enemy = random
			if (!isPlayer) {
				// Not moving - choose a new target
				if ((dx==0)&&(dy==0)&&(lastDx==0)&&(lastDy==0)) {
					try {
						if (pathStep==0) {
							targetCol = GameEngine.randomInt(tileCol);
							targetRow = GameEngine.randomInt(tileRow);
						} else if (pathStep==1) {
							targetCol = tileCol + GameEngine.randomInt(Math.abs(world.map[0].length-tileCol));
							targetRow = GameEngine.randomInt(tileRow);
						} else if (pathStep==2) {
							targetCol = tileCol + GameEngine.randomInt(Math.abs(world.map[0].length-tileCol));
							targetRow = tileRow + GameEngine.randomInt(Math.abs(world.map.length-tileRow));
						} else {
							targetCol = GameEngine.randomInt(tileCol);
							targetRow = tileRow + GameEngine.randomInt(Math.abs(world.map.length-tileRow));
						}
					} catch (Exception e) {
						GameEngine.showError(""+pathStep+" / "+tileCol+" / "+tileRow);
					}
					// A failed target pick is reported but pathStep still moves on, so the next
					// try looks in another direction.
					pathStep = (pathStep == 3) ? 0 : pathStep + 1;
				}
			}
			if (animFrame<15) {
				// animFrame climbs back to 15 after a contact and then stays there.
				animFrame++;
			}
		}
	}
	
}
