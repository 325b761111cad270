/**
 * Simulates one racer, either the player (kind 0) or an opponent, along a looping track whose
 * position is a lap, a segment and an offset counted in 1024ths of a segment. Each frame the
 * player runs update and opponents run updateAi; both end in move, which first saves the previous
 * position and x. scanTrack and tryCollide then sweep from those saved values to the new ones, so
 * they must run after move in the same frame. Crashes go through applyEvent and are timed out by
 * updateCrash, and project followed by draw renders the car. Boost charge, gear band, trail
 * animation, lane tables and racerStats are static and shared by every car.
 */
final class Car {
   /**
    * Selects behaviour by branch: 0 is the player; 1, 3, 4 and 7 get their own handling in
    * collision, damage and drawing.
    */
   int kind;
   boolean active;
   int lane;
   /**
    * Tuning values read by index: 0 divides steering change, 1 divides steering damping, 3 is
    * scaled by setupRival, 4 is the car width and 5 its length.
    */
   short[] stats;
   int skinCount;
   int acceleration;
   int deceleration;
   /**
    * Target speeds indexed by gear; entry 1 is also the hard top speed that update clamps to.
    */
   int[] speedTable;
   /**
    * Ascending speed bounds that update walks to set the shared gearBand.
    */
   int[] gearThresholds;
   int gear;
   int speed;
   /**
    * Speed that move eases toward; 0 makes move brake with deceleration instead, and a negative
    * value makes tryCollide crash the player outright.
    */
   private int targetSpeed;
   private int speedDelta;
   /**
    * Forward distance covered by the last move, in offset units; tryCollide uses it as the car's
    * motion along the track.
    */
   private int stepDistance;
   int steerInput;
   /**
    * Lateral velocity: on the ground move adds steer * 300 >> 12 to x each step.
    */
   int steer;
   /**
    * Pose from -2 to 2 that picks the sprite frame; the sign follows the sign of steer and
    * magnitude 2 marks a drift.
    */
   private int steerState;
   private int prevSteerState;
   /**
    * 0 when not drifting, 1 for a drift begun with negative steer and 2 for positive steer.
    */
   private int driftDir;
   private boolean driftStarted;
   private boolean driftEnding;
   static boolean clockStopped = true;
   int segment;
   int prevSegment;
   int x;
   int prevX;
   int offset;
   int prevOffset;
   /**
    * Height above the track; 0 means on the ground, and any positive value makes move run the
    * airborne branch.
    */
   int airHeight;
   private int peakHeight;
   int lap;
   int prevLap;
   int screenX;
   private int screenY;
   private int scale;
   private int groundPitch;
   private int verticalSpeed;
   private boolean landed;
   /**
    * 0 while the car is inside the lane limits, 1 when it overhangs one limit and 2 when it is
    * wholly past it; edgeSide gives which limit (1 left, 2 right).
    */
   private int edgeState;
   private int edgeSide;
   /**
    * True only for the event that starts a crash, so one-off reactions can fire once per crash.
    */
   boolean newCrash;
   boolean spinning;
   int spinTimer;
   private boolean overtaken;
   static int healthScale;
   static int trackRows;
   static byte[] trackFlags;
   static byte[] trackData;
   static int effectTimer;
   static int gearBand;
   private static int delayPending;
   private static int delayAcc;
   static int trailAnim;
   private static int turnTimer;
   /**
    * Per-lane rows: [0] current health, [1] full health, [2] race rank.
    */
   static int[][] racerStats;
   static Sprite iconSprite = null;
   static Sprite playerSprite = null;
   static Sprite trailSprite = null;
   /**
    * The curve drift applied by the last player move; collisions and side hits compare steer
    * against it.
    */
   private static int curvePull;
   static int gearTimer;
   static int boostCount;
   private static boolean inputIdle = false;
   private static int idleFrames = 0;
   /**
    * laneCenters, laneBlocked, laneCount, carLane and playerLane are scratch tables that
    * switchRacer rebuilds each time it places a car, and they hold four lanes.
    */
   private static int[] laneCenters = new int[4];
   private static boolean[] laneBlocked = new boolean[4];
   private static int laneCount;
   private static int carLane;
   private static int playerLane;
   static final int CHARGE_MAX;
   public static int CHARGE_THRESHOLD;
   private static int BOOST_TIME;
   static int charge;
   static int boostTimer;
   private static int BOOST_RATE;

   /**
    * Closes a drift and moves the drift score held in scores[10] into bankedScore, so points are
    * never counted twice.
    */
   private void endDrift() {
      this.driftDir = 0;
      this.driftStarted = false;
      this.driftEnding = false;
      GameCanvas.bankedScore += GameCanvas.scores[10];
      GameCanvas.scores[10] = 0;
   }

   // The race's start point, the current point and the point a career race resumes from (the
   // countdown sets them; 0 is the start).
   static int startPosition;
   static int currentPosition;
   static int resumePosition;
   static Car currentState;

   /** Clears what a race collected (as resetRace does), so a failed race keeps no results. */
   static void clearResults() {
      boostCount = 0;
      effectTimer = 0;
   }

   static void stopClock() {
      clockStopped = true;
   }

   /**
    * Adds 10 to scores[2] on every attempt, even when no drift starts; a drift needs the top gear
    * band entry, speed at least 170666, a curving segment, ground contact, no crash and no drift
    * already running.
    */
   private void startDrift(int direction) {
      GameCanvas.scores[2] += 10;
      if (this.gear == 1 && this.speed >= 170666 && !this.spinning && GameCanvas.curveDeltas[this.segment] != 0 && this.airHeight <= 0 && this.driftDir == 0) {
         this.driftDir = direction;
         this.driftStarted = true;
         this.driftEnding = false;
         // In mode 2 the timer restarts so that update can copy the drift's elapsed time into
         // scores[10].
         if (GameCanvas.gameMode == 2) {
            GameCanvas.resetTimer();
         }

      }
   }

   static void resetClock() {
      clockStopped = true;
      GameCanvas.resetTimer();
   }

   /**
    * The kind is narrowed to a byte, so values outside -128..127 wrap; stats and gearThresholds
    * stay unallocated until copyFrom.
    */
   Car(int kind) {
      this.kind = (byte)kind;
      this.speedTable = new int[4];
   }

   /**
    * Resets the position to lap 0, segment 0 through placeAt before copying, so a copied car
    * always starts at rest. gearThresholds and stats get new arrays while speedTable is filled in
    * place, and other.stats needs at least nine entries.
    */
   final void copyFrom(Car other) {
      this.placeAt(0, 0, 0, 0);
      this.deceleration = other.deceleration;
      this.acceleration = other.acceleration;

      int i;
      for(i = 0; i < 4; ++i) {
         this.speedTable[i] = other.speedTable[i];
      }

      this.gearThresholds = new int[other.gearThresholds.length];

      for(i = 0; i < other.gearThresholds.length; ++i) {
         this.gearThresholds[i] = other.gearThresholds[i];
      }

      this.stats = new short[9];

      for(i = 0; i < 9; ++i) {
         this.stats[i] = other.stats[i];
      }

      this.steerInput = other.steerInput;
      this.skinCount = other.skinCount;
   }

   /**
    * Checks for and resolves contact between this car and the player over the whole last step, not
    * just the current instant, so fast cars cannot pass through each other. Returns true when a
    * hit was applied.
    */
   final boolean tryCollide() {
      if (this.spinning) {
         return false;
      } else {
         Car player = GameCanvas.player;
         if (GameCanvas.finished) {
            return false;
         } else if (Math.abs(this.airHeight - player.airHeight) > 100) {
            return false;
         } else {
            int halfWidth;
            short length;
            // Kind 4 uses a fixed 300-wide, 400-long box instead of its stats.
            if (this.kind == 4) {
               halfWidth = 150;
               length = 400;
            } else {
               halfWidth = this.stats[4] >> 1;
               length = this.stats[5];
            }

            int playerHalfWidth = player.stats[4] >> 1;
            short playerLength = player.stats[5];
            int gap = this.distanceTo(player);
            int prevGap = distance(this.prevLap, this.prevSegment, this.prevOffset, player.prevLap, player.prevSegment, player.prevOffset);
            int minGap;
            int maxGap;
            // The car's span along the track is swept from the previous gap to the current one,
            // widened by its length. Example: previous gap -200, current gap 300, length 400 gives
            // -200..700, which overlaps a player length of 500.
            if (prevGap > gap) {
               minGap = gap;
               maxGap = prevGap + length;
            } else {
               minGap = prevGap;
               maxGap = gap + length;
            }

            if (playerLength >= minGap && maxGap >= 0) {
               int left = this.x - halfWidth;
               int right = this.x + halfWidth;
               int playerLeft;
               int playerRight;
               // The player's lateral span likewise covers both its previous and current x,
               // whichever side it moved to.
               if (player.x < player.prevX) {
                  playerLeft = player.x - playerHalfWidth;
                  playerRight = player.prevX + playerHalfWidth;
               } else {
                  playerLeft = player.prevX - playerHalfWidth;
                  playerRight = player.x + playerHalfWidth;
               }

               if (playerRight >= left && right >= playerLeft) {
                  // A car with a negative target speed makes the player take a full crash while it
                  // only takes a short spin.
                  if (this.targetSpeed < 0) {
                     player.applyEvent(0);
                     this.applyEvent(3);
                     return true;
                  } else {
                     int moveX = this.x - this.prevX;
                     int moveZ = this.stepDistance;
                     int playerMoveX = player.x - player.prevX;
                     int playerMoveZ = player.stepDistance;
                     int relX = moveX - playerMoveX;
                     int relZ = moveZ - playerMoveZ;
                     // Relative motion decides how the impact splits between sideways and forward.
                     // Example: relX 3 and relZ 4 give lengthSq 25, shareX 9 * 4096 / 25 = 1474
                     // and shareZ 16 * 4096 / 25 = 2621, which together come to about 4096.
                     int lengthSq = relX * relX + relZ * relZ;
                     // Identical motion would divide by zero, so it is treated as a purely forward
                     // contact.
                     if (lengthSq == 0) {
                        relZ = 1;
                        lengthSq = 1;
                     }

                     // Share of the impact along each axis, in 12-bit fixed point
                     int shareX = (relX * relX << 12) / lengthSq;
                     int shareZ = (relZ * relZ << 12) / lengthSq;
                     // The sideways push is a quarter of the steering difference scaled by shareX,
                     // at least 500, and points the way this car was moving relative to the
                     // player.
                     int pushX = Math.abs(this.steer - (player.steer + curvePull)) * shareX >> 12 << 10 >> 12;
                     if (pushX < 500) {
                        pushX = 500;
                     }

                     if (relX < 0) {
                        pushX = -pushX;
                     }

                     // The forward push comes from the speed difference scaled by shareZ, with a
                     // floor of 11377 whenever there is forward relative motion and a
                     // most-negative value of -79644.
                     int pushZ = Math.abs(this.speed - player.speed) * shareZ >> 12 << 12 >> 12;
                     if (relZ != 0 && pushZ < 11377) {
                        pushZ = 11377;
                     }

                     if (relZ < 0) {
                        pushZ = -pushZ;
                     }

                     if (pushZ < -79644) {
                        pushZ = -79644;
                     }

                     // The player takes half the sideways push but all of the forward push, in the
                     // opposite direction to this car.
                     this.steer -= pushX;
                     player.steer += pushX >> 1;
                     this.speed -= pushZ;
                     player.speed += pushZ;
                     boolean sideHit = false;
                     // When more than a quarter of the impact is forward, this car is moved along
                     // the track out of the player's length: pushed ahead if it came from ahead,
                     // pulled back if it came from behind.
                     if (shareZ > 1024) {
                        if (this.x > player.x - playerHalfWidth - halfWidth && this.x < player.x + playerHalfWidth + halfWidth) {
                           if (prevGap > 0 && gap < playerLength) {
                              this.addOffset(playerLength - gap);
                           } else if (prevGap < 0 && gap > 0) {
                              this.addOffset(-gap);
                           }
                        }
                     } else if (gap >= 0 && gap <= playerLength) {
                        if (relX < 0) {
                           this.x = player.x + playerHalfWidth + halfWidth;
                        } else {
                           this.x = player.x - playerHalfWidth - halfWidth;
                        }

                        sideHit = true;
                     }

                     this.damage(3);
                     // The car on the left gets the right-hand reaction and vice versa; a sideways
                     // hit makes this car glance off, a forward hit only spins it briefly.
                     if (this.x < player.x) {
                        if (sideHit) {
                           this.applyEvent(2);
                        } else {
                           this.applyEvent(3);
                        }

                        player.applyEvent(1);
                     } else {
                        if (sideHit) {
                           this.applyEvent(1);
                        } else {
                           this.applyEvent(3);
                        }

                        player.applyEvent(2);
                     }

                     return true;
                  }
               } else {
                  return false;
               }
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Walks every segment passed during the last step and applies jumps, obstacles, objects and
    * hazards; stops early when an obstacle shape or an object width is missing.
    */
   final void scanTrack() {
      // left and right span the car's width across its whole lateral move this step, so thin
      // obstacles cannot be skipped.
      if (!GameCanvas.finished) {
         int halfWidth = this.stats[4] >> 1;
         int left;
         int right;
         if (this.x > this.prevX) {
            left = this.prevX - halfWidth;
            right = this.x + halfWidth;
         } else {
            left = this.x - halfWidth;
            right = this.prevX + halfWidth;
         }

         // Visits each segment after prevSegment up to and including the current one, wrapping at
         // the track end; no segment is visited when the car did not leave its segment.
         int seg = this.prevSegment;
         while (seg != this.segment) {
            seg = (seg + 1) % GameCanvas.trackSegments;
            short event = GameCanvas.segmentEvents[seg];
            // The top four bits of an event give its type and the low bits its data.
            int eventType = event & 0xf000;
            // A jump launches only a grounded car; below speed 227555 the launch scales with
            // speed. Example: jump data 256 at half that speed gives verticalSpeed 128 << 12.
            if (eventType == 28672 && this.airHeight == 0) {
               int jump = event & 0xfff;
               if (this.speed < 227555) {
                  this.verticalSpeed = jump * this.speed / 227555 << 12;
               } else {
                  this.verticalSpeed = jump << 12;
               }

               this.airHeight = 1;
            }

            if (this.kind == 0) {
               if ((GameCanvas.segmentFlags[seg] & 255) == 208 && this.edgeState != 0) {
                  this.applyEvent(0);
               }

               if (eventType == 12288) {
                  // Bits 0..10 pick a shape of left/right pairs; bit 0x800 mirrors each pair
                  // around the centre line.
                  short[] shape = GameCanvas.obstacleShapes[event & 0x7ff];
                  if (shape == null) {
                     return;
                  }

                  int mirrored = event & 0x800;
                  int shapeLength = shape.length;

                  for(int i = 0; i < shapeLength; i += 2) {
                     int shapeLeft = shape[i];
                     int shapeRight = shape[i + 1];
                     if (mirrored != 0) {
                        int tmp = shapeLeft;
                        shapeLeft = -shapeRight;
                        shapeRight = -tmp;
                     }

                     if (shapeRight - left > 0 && right - shapeLeft > 0) {
                        // The offset change puts the car at the start of the obstacle's segment.
                        // Example: on segment 12 at offset 300 with the obstacle in segment 10, it
                        // adds -300 - 2048, landing on segment 10 at offset 0.
                        this.addOffset(-this.offset - ((this.segment - seg + GameCanvas.trackSegments) % GameCanvas.trackSegments << 10));
                        this.applyEvent(0);
                     }
                  }
                  continue;
               }

               if (eventType == 4096) {
                  int objectIndex = event & 0x7ff;
                  short objectX = GameCanvas.objectXs[objectIndex];
                  int type = GameCanvas.objectTypes[objectIndex] & 255;
                  int width = GameCanvas.objectWidths[type];
                  if (width == 0) {
                     return;
                  }

                  // An object can only be hit while it has a live entry whose hit flag is clear;
                  // setting the flag makes each object hit once.
                  if ((GameCanvas.objectSlot = GameCanvas.indexOfEntry(objectIndex)) != -1 && GameCanvas.objectHit[GameCanvas.objectSlot] == 0) {
                     int objectLeft = objectX - (width >> 1);
                     int objectRight = objectX + (width >> 1);
                     int overlapLeft = objectRight - left;
                     int overlapRight = right - objectLeft;
                     if (overlapLeft > 0 && overlapRight > 0) {
                        GameCanvas.objectHit[GameCanvas.objectSlot] = 1;
                        if (GameCanvas.objectAnimations[type] == null) {
                           // Grazing hits push the car aside, full hits stop it
                           if (overlapLeft < 100) {
                              this.x = objectLeft + halfWidth;
                              this.prevX = this.x;
                              this.applyEvent(1);
                              continue;
                           }

                           if (overlapRight < 100) {
                              this.x = objectRight - halfWidth;
                              this.prevX = this.x;
                              this.applyEvent(2);
                              continue;
                           }

                           this.addOffset(-this.offset - ((this.segment - seg + GameCanvas.trackSegments) % GameCanvas.trackSegments << 10));
                           this.applyEvent(0);
                        }
                     }
                     continue;
                  }

                  continue;
               }

               if (eventType == 32768) {
                  if (this.airHeight == 0) {
                     this.applyEvent(4);
                  }
                  continue;
               }

               // Types 20480 and 24576 have no effect in this method.
               if (eventType != 20480 && eventType == 24576 && this.lap <= GameCanvas.lapCount) {
               }
            }
         }

         // After the sweep, the low two bits of segmentLanes mark a blocked left side (1), right
         // side (2) or both (3).
         if (this.edgeState != 0) {
            int blocked = GameCanvas.segmentLanes[this.segment] & 3;
            boolean leftBlocked = blocked == 3 || blocked == 1;
            boolean rightBlocked = blocked == 3 || blocked == 2;
            // The player is put back inside the blocked limit and glances off it, while other cars
            // that overhang a blocked side, or leave the road entirely, lose 100 health and crash.
            if (this.kind == 0) {
               if (this.edgeSide == 1 && leftBlocked) {
                  this.x = this.leftLimit() + (this.stats[4] >> 1);
                  this.applyEvent(1);
               }

               if (this.edgeSide == 2 && rightBlocked) {
                  this.x = this.rightLimit() - (this.stats[4] >> 1);
                  this.applyEvent(2);
               }
            } else if (!this.spinning && (this.edgeState == 1 && this.edgeSide == 1 && leftBlocked || this.edgeState == 1 && this.edgeSide == 2 && rightBlocked || this.edgeState == 2)) {
               this.damage(100);
               this.applyEvent(0);
            }
         }

      }
   }

   /**
    * Starts a crash reaction. Event 0 is a full crash, 1 and 2 are glancing hits that push steer
    * positive and negative, 3 is a short spin and 4 a long spin with a large style penalty.
    */
   private void applyEvent(int event) {
      if (this.kind == 0) {
         // newCrash is set only on the first event of a crash, before spinning is raised.
         this.newCrash = !this.spinning;
      }

      this.spinning = true;
      if (this.kind == 0) {
         this.endDrift();
      }

      if (event == 1) {
         GameCanvas.styleScore -= 300;
         if (this.kind == 0) {
            // Keeps the push measured relative to the curve pull, so the car is thrown at least 50
            // units of steer the right way even in a bend.
            if (this.steer + curvePull < 50) {
               this.steer = 50 - curvePull;
            }

            GameCanvas.shake(1600, 2);

            try {
               if (!StringTable.isSoundPlaying(-1) && !StringTable.isSoundPlaying(12) && !StringTable.isSoundPlaying(13) && !StringTable.isSoundPlaying(GameCanvas.musicTrack) && !StringTable.isSoundPlaying(-1) && !StringTable.isSoundPlaying(-1)) {
                  StringTable.playSound(-1);
               }
            } catch (Exception e) {
            }
         } else {
            this.steerState = -1;
         }

         this.spinTimer = 1600;
      } else if (event == 2) {
         GameCanvas.styleScore -= 300;
         if (this.kind == 0) {
            if (this.steer + curvePull > -50) {
               this.steer = -50 - curvePull;
            }

            GameCanvas.shake(1600, 2);

            try {
               if (!StringTable.isSoundPlaying(-1) && !StringTable.isSoundPlaying(12) && !StringTable.isSoundPlaying(13) && !StringTable.isSoundPlaying(GameCanvas.musicTrack) && !StringTable.isSoundPlaying(-1) && !StringTable.isSoundPlaying(-1)) {
                  StringTable.playSound(-1);
               }
            } catch (Exception e) {
            }
         } else {
            this.steerState = 1;
         }

         this.spinTimer = 1600;
      } else if (event == 0) {
         GameCanvas.styleScore -= 500;
         // Steer is set so the car slides across the road while spinning. Example: x 600 gives
         // steer -409, which moves x by -30 each grounded move; 40 such moves carry it about 1200,
         // ending near -600.
         this.spinTimer = 12000;
         this.steer = (-(this.x << 1) << 12) / this.spinTimer;
         // A grounded car is also tossed up with a random vertical speed.
         if (this.airHeight == 0) {
            this.verticalSpeed = StringTable.random(600, 1000) << 12;
            this.airHeight = 1;
         }

         if (this.kind == 0) {
            // The player loses its gear and any running boost.
            this.gear = 1;
            GameCanvas.motionTimer = 6000;
            gearTimer = 0;
            GameCanvas.shake(1600, 4);
            if (!StringTable.isSoundPlaying(-1) && !StringTable.isSoundPlaying(GameCanvas.musicTrack) && !StringTable.isSoundPlaying(12) && !StringTable.isSoundPlaying(13) && !StringTable.isSoundPlaying(-1) && !StringTable.isSoundPlaying(-1)) {
               StringTable.queueSound(-1);
            }

            GameCanvas.boostActive = false;
         } else {
            StringTable.random(-1, 2);
            StringTable.random(-1, 2);
            GameCanvas.shake(2400, 4);
         }
      } else if (event == 4) {
         this.spinTimer = 12000;
         GameCanvas.styleScore -= 1000;
         if (!StringTable.isSoundPlaying(-1) && !StringTable.isSoundPlaying(12) && !StringTable.isSoundPlaying(13) && !StringTable.isSoundPlaying(GameCanvas.musicTrack) && !StringTable.isSoundPlaying(-1) && !StringTable.isSoundPlaying(-1)) {
            StringTable.queueSound(-1);
         }
      } else {
         this.spinTimer = 1600;
      }

      try {
         if (!StringTable.isSoundPlaying(-1) && !StringTable.isSoundPlaying(-1) && !StringTable.isSoundPlaying(-1)) {
            StringTable.playSound(-1);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Projects the car for camera view view using that view's linear tables against the offset.
    * Returns false without touching the screen fields when the car is at or behind the camera.
    */
   final boolean project(int view) {
      int depth = (GameCanvas.viewDepthScale[view] * this.offset >> 12) + GameCanvas.viewDepthBase[view];
      if (depth <= 0) {
         return false;
      } else {
         int worldX = (GameCanvas.viewXScale[view] * this.offset >> 12) + this.x + GameCanvas.viewXBase[view];
         int worldY = (GameCanvas.viewYScale[view] * this.offset >> 12) + GameCanvas.viewYBase[view];
         // 64 is the horizontal screen centre, matching the 128-pixel clip width used in draw.
         int projectedX = 64 + worldX * GameCanvas.focalLength / depth;
         int groundY = GameCanvas.horizonY - worldY * GameCanvas.focalLength / depth;
         int projectedY;
         if (this.airHeight == 0) {
            projectedY = groundY;
         } else {
            // An airborne car is drawn above its ground point by its height.
            int raisedY = worldY + this.airHeight;
            projectedY = GameCanvas.horizonY - raisedY * GameCanvas.focalLength / depth;
         }

         // Scale is 4096 at depth 640, since 2621440 / 640 = 4096, and halves as depth doubles.
         int projectedScale = 2621440 / depth;
         this.screenX = projectedX;
         this.screenY = projectedY;
         this.scale = projectedScale;
         return true;
      }
   }

   /**
    * Draws using the screen position and scale from the last successful project; the clip height
    * drops to 87 while drawing and goes back to 88 afterwards.
    */
   final void draw() {
      GameCanvas.clipToRaceArea();
      switch(this.kind) {
      case 0: {
         GameCanvas.g.setClip(0, 25, 128, 87);
         int drawX = this.screenX;
         int drawY = this.screenY;
         // The effect animation plays across the 1600 units that effectTimer counts down.
         if (effectTimer > 0) {
            drawSlice(GameCanvas.sprites[0], 0, drawX, drawY, 1600 - effectTimer, 1600);
         }

         switch(this.steerState) {
         case -2:
         case -1:
         case 1:
         case 2:
            // Poses -2..2 map to frames 0..4; the straight pose uses frame 5 while braking in gear
            // 0.
            playerSprite.drawAnimationFrame(GameCanvas.g, 2 + this.steerState, 0, drawX, drawY);
            break;
         case 0:
            int frame;
            if (this.gear == 0) {
               frame = 5;
            } else {
               frame = 2;
            }

            playerSprite.drawAnimationFrame(GameCanvas.g, frame, 0, drawX, drawY);
            break;
         default:
            break;
         }

         if (trailAnim >= 0) {
            // The trail loops every 1024 units of turnTimer.
            drawSlice(trailSprite, trailAnim, drawX, drawY, turnTimer & 1023, 1024);
         }

         GameCanvas.g.setClip(0, 25, 128, 88);
         return;
      }
      case 1: {
         GameCanvas.g.setClip(0, 25, 128, 87);
         int drawX = this.screenX;
         int drawY = this.screenY;
         int drawScale = this.scale;
         int frame;
         int flip;
         // Below full scale the car is drawn straight; otherwise a turning pose uses frame 1,
         // mirrored unless steering positive.
         if (drawScale < 4096) {
            frame = 0;
            flip = 0;
         } else {
            frame = this.steerState == 0 ? 0 : 1;
            flip = this.steerState > 0 ? 0 : 1;
         }

         GameCanvas.drawSpriteFrame(frame, drawScale, drawX, drawY, flip);
         if (!GameCanvas.finished && this.lane >= 0) {
            int gap = this.distanceTo(GameCanvas.player);
            if (this.kind == 1) {
               GameCanvas.g.setColor(16711680);
            } else {
               GameCanvas.g.setColor(255);
            }

            // Cars not more than 300 behind the player get an arrow at the edge they are off, or,
            // when on screen, a rank number above them.
            if (gap > -300) {
               // Off-screen opponents get an arrow at the screen edge
               if (drawX >= 128) {
                  GameCanvas.drawFilledTriangle(116, 97, 116, 85, 128, 91);
               } else if (drawX <= 0) {
                  GameCanvas.drawFilledTriangle(12, 97, 12, 85, 0, 91);
               } else if (this.kind == 1) {
                  int lift = Math.min(Math.max(drawScale * -40 >> 12, -20), 0);
                  Sprite digits = GameCanvas.fontSprites[0];
                  int rank = racerStats[this.lane][2];
                  // The rank skips past the player's rank, and the top three are drawn in the
                  // highlight palette.
                  if (GameCanvas.playerRank == racerStats[this.lane][2]) {
                     ++rank;
                  }

                  int number = rank + 1;
                  if (rank < 3) {
                     digits.setPalette(1);
                  } else {
                     digits.setPalette(0);
                  }

                  int numberY = lift - (digits.glyphParams[2] + digits.glyphParams[1]);
                  digits.drawNumber(GameCanvas.g, number, drawX - 3, drawY + numberY, 0);
                  digits.setPalette(0);
               }
            } else {
               // Cars further behind get a marker near the bottom of the view; above double scale
               // its x is pulled toward the left edge by dividing by the scale.
               int markerX = drawX;
               if (drawScale > 8192) {
                  markerX = (markerX << 13) / drawScale;
               }

               GameCanvas.drawFilledTriangle(markerX, 113, markerX + 6, 107, markerX - 6, 107);
            }
         }

         GameCanvas.g.setClip(0, 25, 128, 88);
         return;
      }
      case 7:
         GameCanvas.drawSpriteFrame(0, 4096, this.screenX + -((this.x << 1) * this.scale >> 12), this.screenY, 0);
         return;
      default:
      }
   }

   /**
    * Maps progress out of total to a frame. Example: 8 frames, progress 800 of 1600 gives frame 4;
    * progress 1600 would give 8, so it is clamped to 7 and true is returned to signal the end.
    */
   private static boolean drawSlice(Sprite sprite, int animation, int drawX, int drawY, int progress, int total) {
      boolean done = false;
      int frames = sprite.animationFrameCount(animation);
      int frame = progress * frames / total;
      if (frame > frames - 1) {
         frame = frames - 1;
         done = true;
      }

      sprite.drawAnimationFrame(GameCanvas.g, animation, frame, drawX, drawY);
      return done;
   }

   /**
    * While a delay is pending, any positive elapsed time clears it, so it never lasts beyond one
    * call.
    */
   static void tick(int elapsed) {
      if (delayPending >= 0) {
         delayAcc += elapsed;
         if (delayAcc > 0) {
            clearTimer();
         }
      }

   }

   static void clearTimer() {
      delayPending = -1;
      delayAcc = 0;
   }

   private void damage(int amount) {
      // Only kind 1, or kind 3 when not already spinning, loses health, and health never goes
      // below 0.
      if (this.kind == 1 || this.kind == 3 && this.spinTimer <= 0) {
         racerStats[this.lane][0] -= amount;
         if (racerStats[this.lane][0] < 0) {
            racerStats[this.lane][0] = 0;
         }

      }
   }

   private void repair() {
      racerStats[this.lane][0] = racerStats[this.lane][1];
   }

   /**
    * Modes 1 and 2 leave the rival alone. Modes 0 and 3 put it 4.5 segments ahead of the player in
    * the last lane, and mode 3 doubles its stats[3]. Mode 4 makes a single inactive rival a lap
    * ahead with 130 health.
    */
   static void setupRival() {
      Car rival = GameCanvas.rivalCar;
      int mode = GameCanvas.gameMode;
      if (mode != 1 && mode != 2) {
         if (mode != 0 && mode != 3) {
            if (mode == 4) {
               GameCanvas.opponentCount = 1;
               rival.active = false;
               rival.lane = 0;
               rival.overtaken = false;
               Car player = GameCanvas.player;
               // The rival starts a whole lap plus rivalHeadStart segments ahead of the player.
               int advance = GameCanvas.rivalHeadStart + GameCanvas.trackSegments << 10;
               rival.segment = player.segment;
               rival.offset = player.offset;
               rival.lap = player.lap;
               rival.addOffset(advance);
               racerStats[0][1] = 130;
               racerStats[0][0] = 130;
               rival.stats[3] = 0;
               rival.stats[3] /= 100;
               rival.repair();
            }
         } else {
            rival.placeAt(GameCanvas.player.lap, GameCanvas.player.segment, GameCanvas.player.offset, 4608);
            rival.lane = GameCanvas.opponentCount - 1;
            rival.active = true;
            rival.x = 0;
            rival.speed = 0;
            rival.repair();
            if (mode == 3) {
               GameCanvas.rivalCar.stats[3] *= 200;
               GameCanvas.rivalCar.stats[3] /= 100;
            }
         }
      }
   }

   /**
    * Replaces this opponent with the next racer in lane order, only in modes 0 and 3. Going
    * backward places it 9216 ahead of the player's previous position; going forward places it 1000
    * behind. Its rank moves one step the same way.
    */
   private void switchRacer(boolean backward) {
      if (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 3) {
         int newLane = this.lane;
         if (GameCanvas.gameMode == 3) {
            // Skip opponents that are already out of the race
            if (!backward) {
               do {
                  ++newLane;
               } while(newLane < GameCanvas.opponentCount && racerStats[newLane][0] == 0);
            } else {
               while(--newLane >= 0 && racerStats[newLane][0] == 0) {
               }
            }
         } else {
            newLane += backward ? -1 : 1;
         }

         // If no racer is left in that direction the call does nothing.
         if (newLane >= 0 && newLane < GameCanvas.opponentCount) {
            int oldLane = this.lane;
            this.placeAt(GameCanvas.player.prevLap, GameCanvas.player.prevSegment, GameCanvas.player.prevOffset, backward ? 9216 : -1000);
            racerStats[newLane][2] = racerStats[oldLane][2] + (backward ? -1 : 1);
            this.lane = newLane;
            byte total = GameCanvas.laneTotal;
            int width = GameCanvas.laneWidth;
            int firstX = GameCanvas.firstLaneX;
            // Lane tables hold four entries, so laneTotal must not exceed 4.
            laneCount = total;
            laneCenters[0] = firstX;

            for(int i = 1; i < laneCount; ++i) {
               laneCenters[i] = laneCenters[i - 1] + width;
            }

            carLane = this.laneAt(carLane);
            playerLane = GameCanvas.player.laneAt(playerLane);
            for(int i = 0; i < laneBlocked.length; ++i) {
               laneBlocked[i] = false;
            }

            // Bits 2..3 of segmentLanes count blocked lanes from the left, bits 4..5 from the
            // right.
            int blockedLeft = GameCanvas.segmentLanes[this.segment] >> 2 & 3;

            for(int i = 0; i < blockedLeft; ++i) {
               laneBlocked[i] = true;
            }

            int blockedRight = GameCanvas.segmentLanes[this.segment] >> 4 & 3;

            for(int i = GameCanvas.laneTotal - 1; i >= GameCanvas.laneTotal - blockedRight; --i) {
               laneBlocked[i] = true;
            }

            int chosen = -1;

            // Scanning up from lane 0, the first unblocked lane is already the closest to 0, so
            // the car ends in the lowest-index free lane.
            for(int i = 0; i < laneCount; ++i) {
               if (!laneBlocked[i]) {
                  if (chosen == -1) {
                     chosen = i;
                  } else {
                     int distance = Math.abs(0 - i);
                     int chosenDistance = Math.abs(0 - chosen);
                     if (distance < chosenDistance) {
                        chosen = i;
                     } else if (distance == chosenDistance) {
                        chosen = i;
                     }
                  }
               }
            }

            this.x = laneCenters[chosen];
            this.active = true;
            this.speed = GameCanvas.player.speed;
            this.repair();
         }
      }
   }

   /**
    * Returns the lane whose full width contains the car's full width, or fallback when the car
    * straddles a lane line.
    */
   private int laneAt(int fallback) {
      int left = this.x - this.stats[4] / 2;
      int right = this.x + this.stats[4] / 2;

      for(int i = 0; i < laneCount; ++i) {
         int laneLeft = laneCenters[i] - GameCanvas.laneWidth / 2;
         int laneRight = laneCenters[i] + GameCanvas.laneWidth / 2;
         if (left >= laneLeft && right <= laneRight) {
            return i;
         }
      }

      return fallback;
   }

   /**
    * Moves a target 1500 toward the other side of the centre. Example: 800 becomes -700 and 0
    * becomes 1500.
    */
   private static int shiftAside(int targetX) {
      int shift = 500;
      if (targetX > 0) {
         shift = -500;
      }

      return targetX + shift * 3;
   }

   /**
    * Drives an opponent each frame: it matches the player's speed once the race is finished,
    * otherwise it aims at the player's lane at a share of the player's top speed. It hands over to
    * another racer when it strays too far from the player.
    */
   final void updateAi(int elapsed) {
      if (this.active) {
         if (GameCanvas.finished) {
            this.speed = this.targetSpeed = GameCanvas.player.speed;
            this.steer = 0;
            this.move(300, 0, false);
            this.steerState = -1;
            return;
         }

         int targetX = GameCanvas.player.x;
         // The gap is measured to the player's position before its latest move; a positive gap
         // means this car is ahead.
         int gap = distance(this.lap, this.segment, this.offset, GameCanvas.player.prevLap, GameCanvas.player.prevSegment, GameCanvas.player.prevOffset);
         int desiredSpeed;
         if (this.overtaken) {
            // Racers with a lower lane index run faster; an overtaken rival gets a slightly higher
            // share of top speed.
            desiredSpeed = GameCanvas.player.speedTable[1] * (28 - (this.lane >> 1)) >> 5;
         } else {
            // Example: lane 4 gives 24/32, so 75% of the player's top speed.
            desiredSpeed = GameCanvas.player.speedTable[1] * (26 - (this.lane >> 1)) >> 5;
         }

         if (gap < 0) {
            targetX = shiftAside(targetX);
         } else if (GameCanvas.gameMode == 4) {
            targetX = shiftAside(targetX);
         }

         // A car more than 9716 ahead slows to a sixteenth, and one more than 1500 behind hands
         // over backward; both reset the shared charge.
         if (gap > 9716) {
            desiredSpeed >>= 4;
            charge = 0;
            this.switchRacer(false);
         } else if (gap <= 2048 && gap <= -1000 && gap < -1500) {
            charge = 0;
            this.switchRacer(true);
         }

         if (this.lane == 0 && gap < 0 && GameCanvas.gameMode == 4) {
            this.overtaken = true;
         }

         if (!this.spinning) {
            // Pulls x about 5.5% toward the centre each step. Example: x 1000 moves by -55.
            this.x += 300 * (-this.x * 12 >> 4) >> 12;
            this.targetSpeed = desiredSpeed;
         }

         int halfWidth = this.stats[4] >> 1;
         int minX = this.leftLimit() + halfWidth;
         int maxX = this.rightLimit() - halfWidth;
         if (targetX < minX) {
            targetX = minX;
         } else if (targetX > maxX) {
            targetX = maxX;
         }

         // The target is clamped inside the lane limits first, and move runs without curve drift
         // for opponents.
         int diff = targetX - this.x;
         this.steerInput = diff >> 6;
         this.move(300, diff, false);
      }
   }

   /**
    * Puts the car at rest advance units from the given position and clears every motion, crash and
    * pose field; the previous-position fields equal the new ones, so the next sweep starts here.
    */
   final void placeAt(int lap, int segment, int offset, int advance) {
      this.overtaken = false;
      this.x = 0;
      this.prevX = this.x;
      this.lap = lap;
      this.segment = segment;
      this.offset = offset;
      this.addOffset(advance);
      this.prevLap = this.lap;
      this.prevOffset = this.offset;
      this.prevSegment = this.segment;
      this.airHeight = 0;
      this.verticalSpeed = 0;
      this.groundPitch = 0;
      this.speed = 0;
      this.speedDelta = 0;
      this.stepDistance = 0;
      this.gear = 1;
      this.targetSpeed = this.speedTable[this.gear];
      this.spinning = false;
      this.newCrash = false;
      this.spinTimer = 0;
      this.steer = 0;
      this.steerState = 0;
      this.prevSteerState = this.steerState;
      this.lane = -1;
      if (this.kind == 0) {
         this.lane = 2;
      }

      this.edgeState = 0;
   }

   /**
    * Drops the speed table and stats; the car must not be moved or drawn again after this.
    */
   final void release() {
      this.speedTable = null;
      this.stats = null;
   }

   /**
    * Runs one player frame with a fixed 300-unit step. It covers the finish coast, boost charge,
    * keys, gear, target speed, move, steering pose, landing shake, road clamp, gear band and
    * trail.
    */
   final void update(int elapsed) {
      this.prevSteerState = this.steerState;
      tick(300);
      if (effectTimer > 0) {
         effectTimer -= 300;
      }

      // After the finish the car sheds 13333 speed per step and coasts straight ahead. In mode 3
      // with laps still left it holds the braking pose; otherwise at speed it alternates turning
      // poses with the trail.
      if (GameCanvas.finished) {
         if (this.driftDir != 0) {
            this.endDrift();
         }

         this.steer = 0;
         gearTimer = 0;
         this.speed -= 13333;
         if (this.speed < 0) {
            this.speed = 0;
         }

         this.targetSpeed = this.speed;
         this.move(300, 0, false);
         turnTimer += 300;
         if (this.lap <= GameCanvas.lapCount && GameCanvas.gameMode == 3) {
            this.gear = 0;
            trailAnim = -1;
            this.steerState = 0;
         } else {
            this.gear = 1;
            if (this.speed > 68266) {
               if (this.steerState == 0) {
                  if (turnTimer > 1200) {
                     if (this.x > 0) {
                        this.steerState = -1;
                     } else {
                        this.steerState = 1;
                     }

                     turnTimer = 0;
                  }

                  trailAnim = -1;
               } else if (turnTimer > 800) {
                  turnTimer = 0;
                  if (this.steerState < 0) {
                     if (this.steerState > -2) {
                        --this.steerState;
                     }
                  } else if (this.steerState > 0 && this.steerState < 2) {
                     ++this.steerState;
                  }

                  trailAnim = this.steerState < 0 ? 0 : 1;
                  boostTimer = 0;
               }
            } else {
               trailAnim = -1;
            }
         }

         GameCanvas.hudFlags |= 65536;
         return;
      }

      boolean grounded = this.airHeight == 0;
      int steerTarget;
      if (grounded) {
         steerTarget = 0;
      } else {
         // In the air a held steer grows by about a sixteenth of 300/4096 per step unless a key
         // overrides it.
         steerTarget = this.steer + ((this.steer >> 4) * 300 >> 12);
      }

      if (this.kind == 0) {
         if (!GameCanvas.boostActive) {
            int gain;
            // Charge builds up while close behind the rival at speed
            if (GameCanvas.hasRival && this.speed >= 85333) {
               int segmentsBehind = 11000;
               int playerSegment = GameCanvas.player.segment;
               int rivalSegment = GameCanvas.rivalCar.segment;
               // The segment difference is not wrapped, so charge only builds when the rival's
               // segment index is 0 or 1 above the player's.
               if (this.kind == 0 && rivalSegment - playerSegment >= 0) {
                  segmentsBehind = rivalSegment - playerSegment;
               }

               if (segmentsBehind < 2) {
                  gain = BOOST_RATE;
               } else {
                  gain = 0;
               }
            } else {
               gain = 0;
            }

            if (this.speed > 0) {
               if (gain > 0) {
                  charge += gain * 3;
                  if (this == GameCanvas.player) {
                  }
               } else {
                  charge += gain;
               }
            }
         }
      }

      // A full charge starts a boost once the boost timer has run out; the surplus stays in charge.
      if (charge >= CHARGE_THRESHOLD && boostTimer <= 0 && !GameCanvas.finished) {
         boostTimer = BOOST_TIME;
         charge -= CHARGE_THRESHOLD;
         if (!GameCanvas.demoMode && !GameCanvas.quickRace) {
            ++boostCount;
         }

         GameCanvas.boostActive = true;
         // Starting a boost adds 81920 speed at once; when it ends, speed is cut back to the
         // current gear's table value.
         this.speed += 81920;
         GameCanvas.scores[4] += 50;
         if (!StringTable.isSoundPlaying(13) && !StringTable.isSoundPlaying(12) && !StringTable.isSoundPlaying(GameCanvas.musicTrack) && !StringTable.isSoundPlaying(-1) && !StringTable.isSoundPlaying(-1)) {
            StringTable.queueSound(13);
         }
      }

      if (boostTimer > 0) {
         boostTimer -= 300;
      }

      if (boostTimer <= 0 && GameCanvas.boostActive) {
         GameCanvas.boostActive = false;
         clearTimer();
         if (this.speed > this.speedTable[this.gear]) {
            this.speed = this.speedTable[this.gear];
         }
      }

      if (this.kind == 0) {
         if (trailAnim > 0) {
            clearTimer();
            if (!StringTable.isSoundPlaying(12) && !StringTable.isSoundPlaying(13) && !StringTable.isSoundPlaying(GameCanvas.musicTrack) && !StringTable.isSoundPlaying(-1) && !StringTable.isSoundPlaying(-1)) {
               StringTable.queueSound(12);
            }
         }

         if (charge >= CHARGE_THRESHOLD) {
            charge = CHARGE_THRESHOLD;
         }

         if (this.spinning) {
            boostTimer = 0;
         }
      }

      // Key 5 steers negative and key 7 positive unless key 9 (brake) is held; steering against
      // the drift's side ends it, and any drift quarters the steering.
      if (GameCanvas.keyState[5] > 0 && GameCanvas.keyState[9] <= 0) {
         if (this.driftDir == 2) {
            this.driftEnding = true;
         }

         steerTarget = -this.steerInput;
         if (this.driftDir != 0) {
            steerTarget >>= 2;
         }
      } else if (GameCanvas.keyState[7] > 0 && GameCanvas.keyState[9] <= 0) {
         if (this.driftDir == 1) {
            this.driftEnding = true;
         }

         steerTarget = this.steerInput;
         if (this.driftDir != 0) {
            steerTarget >>= 2;
         }
      }

      // Braking drops to gear 0 until released; gearTimer can hold the gear until it runs out.
      if (GameCanvas.keyState[9] > 0) {
         if (this.gear != 0) {
            if (this.gear > 1) {
               gearTimer = 0;
            }

            this.gear = 0;
            if (!StringTable.isSoundPlaying(-1)) {
               StringTable.playSound(-1);
            }

            GameCanvas.motionTimer = 6000;
         }
      } else if (gearTimer <= 0) {
         this.gear = 1;
      }

      if (gearTimer > 0) {
         if ((gearTimer -= 300) <= 0) {
            this.gear = 1;
            GameCanvas.motionTimer = 6000;
         }
      }

      // In the air speed holds; gearBand 0 means no gear band is reached, so the car coasts.
      if (!grounded) {
         this.targetSpeed = this.speed;
      } else if (gearBand == 0) {
         this.targetSpeed = 0;
      } else {
         this.targetSpeed = this.speedTable[this.gear];
      }

      if (this.driftDir != 0) {
         this.targetSpeed = 170666;
      }

      // Overhanging a lane limit caps speed at 45511, or 22755 when wholly past it, and costs
      // style every step.
      if (this.edgeState != 0 && this.gear != 0 && grounded) {
         if (this.edgeState == 1) {
            this.targetSpeed = 45511;
         } else {
            this.targetSpeed = 22755;
         }

         ++GameCanvas.scores[8];
         GameCanvas.styleScore -= 7;
      }

      this.move(300, steerTarget, grounded);
      if (this.prevLap != this.lap) {
         GameCanvas.hudFlags |= 8;
      }

      boolean onGround = this.airHeight == 0;
      if (this.gear == 0 && this.driftDir == 0) {
         this.steerState = 0;
      } else if (this.driftDir != 0) {
         if (this.driftDir == 1) {
            if (!this.driftStarted && !this.driftEnding) {
               this.steerState = -2;
            } else {
               this.steerState = -1;
            }
         } else if (!this.driftStarted && !this.driftEnding) {
            this.steerState = 2;
         } else {
            this.steerState = 1;
         }

         if (this.driftStarted) {
            this.driftStarted = false;
         }

         if (this.driftEnding) {
            this.endDrift();
         }
      } else {
         int lateral = this.steer;
         int smallTurn = this.steerInput * 200 >> 10;
         int largeTurn = this.steerInput * 500 >> 10;
         int smallHold = this.steerInput * 50 >> 10;
         int largeHold = this.steerInput * 100 >> 10;
         // Poses use hysteresis. Example: steerInput 1024 gives 200 and 500 to enter a turn or
         // drift pose, and 50 and 100 to keep one already held. So steer 150 keeps pose 1 but does
         // not enter it from 0.
         if (lateral > -largeTurn && (lateral > -largeHold || this.prevSteerState != -2)) {
            if (lateral < largeTurn && (lateral < largeHold || this.prevSteerState != 2)) {
               if (lateral > -smallTurn && (lateral > -smallHold || this.prevSteerState != -1)) {
                  if (lateral < smallTurn && (lateral < smallHold || this.prevSteerState != 1)) {
                     // Inside every threshold the pose steps one unit back toward 0 each frame.
                     if (this.steerState > 0) {
                        --this.steerState;
                     } else if (this.steerState < 0) {
                        ++this.steerState;
                     }
                  } else if (inputIdle) {
                     this.steerState = 0;
                  } else {
                     this.steerState = 1;
                  }
               } else if (inputIdle) {
                  this.steerState = 0;
               } else {
                  this.steerState = -1;
               }
            } else {
               // Steering past the largest threshold starts a drift when startDrift's conditions
               // hold.
               this.startDrift(2);
            }
         } else {
            this.startDrift(1);
         }
      }

      if (this.landed) {
         // Landing shake grows with the peak height up to 300. Example: peak 150 gives strength
         // 2048, a 1600-long shake at intensity 3.
         int strength = (this.peakHeight << 12) / 300;
         if (strength > 4096) {
            strength = 4096;
         }

         GameCanvas.shake(800 + (strength * 1600 >> 12), strength * 6 >> 12);
      }

      // Bit 65536 of hudFlags is raised whenever speed crosses a multiple of 2048.
      if (this.speed << 1 >> 12 != this.speed - this.speedDelta << 1 >> 12) {
         GameCanvas.hudFlags |= 65536;
      }

      // x is held within road plus shoulder, and touching that bound ends a drift.
      if (this.x >= GameCanvas.roadHalfWidth + GameCanvas.shoulderWidth) {
         this.x = GameCanvas.roadHalfWidth + GameCanvas.shoulderWidth;
         if (this.driftDir != 0) {
            this.driftEnding = true;
         }
      } else if (this.x <= -(GameCanvas.roadHalfWidth + GameCanvas.shoulderWidth)) {
         this.x = -(GameCanvas.roadHalfWidth + GameCanvas.shoulderWidth);
         if (this.driftDir != 0) {
            this.driftEnding = true;
         }
      }

      // gearBand moves to the gear band matching the current speed, one band at a time up or down.
      while(gearBand < this.gearThresholds.length - 1 && this.speed > this.gearThresholds[gearBand]) {
         ++gearBand;
      }

      while(gearBand > 1 && this.speed < this.gearThresholds[gearBand - 1]) {
         --gearBand;
      }

      // Entering a ±2 pose on the ground starts the matching trail and clears the boost timer;
      // leaving it or going airborne stops the trail.
      if (onGround) {
         if (this.prevSteerState != this.steerState || this.landed) {
            if (Math.abs(this.steerState) == 2) {
               trailAnim = this.steerState < 0 ? 0 : 1;
               boostTimer = 0;
               turnTimer = 0;
            } else if (Math.abs(this.prevSteerState) == 2) {
               trailAnim = -1;
            }
         }
      } else if (trailAnim >= 0) {
         trailAnim = -1;
      }

      if (trailAnim >= 0) {
         turnTimer += 300;
      }

      if (this.driftDir != 0 && GameCanvas.gameMode == 2) {
         GameCanvas.scores[10] = GameCanvas.getElapsedTime();
      }

      // While drifting the gauge fills by gaugeMax * frameStep / 10000 per step and stops at
      // gaugeMax.
      if (this.driftDir != 0 && (GameCanvas.gauge += Math.abs(GameCanvas.gaugeMax * (GameCanvas.frameStep << 12) / 10000 >> 12)) > GameCanvas.gaugeMax) {
         GameCanvas.gauge = GameCanvas.gaugeMax;
      }

      // Reaching the top speed clamps it there and scores 5 each step.
      if (this.speed >= this.speedTable[1]) {
         GameCanvas.scores[6] += 5;
         this.speed = this.speedTable[1];
      }

   }

   final int distanceTo(Car other) {
      return distance(this.lap, this.segment, this.offset, other.lap, other.segment, other.offset);
   }

   /**
    * Signed distance from B to A in offset units, positive when A is ahead. Example with 100
    * segments: lap 1 seg 2 offset 100 against lap 1 seg 1 offset 900 gives 1024 + 100 - 900 = 224.
    */
   private static int distance(int lapA, int segmentA, int offsetA, int lapB, int segmentB, int offsetB) {
      return ((lapA - lapB) * GameCanvas.trackSegments + (segmentA - segmentB) << 10) + offsetA - offsetB;
   }

   /**
    * Carries offset into whole segments and segments into laps, in either direction. Only forward
    * segment changes by the player add to curveSum and heightSum.
    */
   private void addOffset(int amount) {
      this.offset += amount;

      while(this.offset >= 1024) {
         if (this.kind == 0) {
            GameCanvas.curveSum += GameCanvas.curveDeltas[this.segment];
            GameCanvas.heightSum += GameCanvas.segmentSlopes[this.segment];
         }

         this.offset -= 1024;
         ++this.segment;
         if (this.segment == GameCanvas.trackSegments) {
            ++this.lap;
            this.segment = 0;
         }
      }

      while(this.offset < 0) {
         this.offset += 1024;
         --this.segment;
         if (this.segment < 0) {
            this.segment = GameCanvas.trackSegments - 1;
            --this.lap;
         }
      }

   }

   /**
    * Advances the car by one step: it saves the previous position, eases speed and steer, applies
    * curve drift, moves x and the offset, runs jump physics and recomputes the edge state. elapsed
    * is not read; every step uses 300.
    */
   private void move(int elapsed, int steerTarget, boolean applyCurve) {
      this.prevX = this.x;
      this.prevOffset = this.offset;
      this.prevSegment = this.segment;
      this.prevLap = this.lap;
      if (!this.spinning) {
         int driftMinSpeed = 170666;
         if (this.targetSpeed == 0) {
            // With no target the car brakes by deceleration * 300 >> 12, only a quarter of that
            // while drifting, and the speed a drift needs rises to 1.5 times 170666.
            this.speedDelta = -(this.deceleration * 300 >> 12);
            if (this.driftDir != 0) {
               this.speedDelta >>= 2;
            }

            this.speed += this.speedDelta;
            if (this.speed < 0) {
               this.speed = 0;
            }

            driftMinSpeed += driftMinSpeed >> 1;
         } else {
            int accel = this.acceleration;
            this.speedDelta = this.speed;
            // Speed closes a fixed share of the gap to its target each step, plus 146. Example:
            // acceleration 2048 gives share 150/4096, so from 0 toward 409600 speed rises by 15000
            // + 146.
            this.speed += Math.min(Math.max(accel * 300 >> 12, 0), 4096) * (this.targetSpeed - this.speed) >> 12;
            this.speedDelta = this.speed - this.speedDelta;
            this.speed += 146;
         }

         if (this.driftDir != 0 && this.speed < driftMinSpeed) {
            this.driftEnding = true;
         }

         if (GameCanvas.findFirstPressedSlot() == 0) {
            ++idleFrames;
         } else {
            idleFrames = 0;
         }

         // More than 10 frames without a pressed key counts as idle.
         inputIdle = idleFrames > 10;
         if (this.speed == 0) {
            this.steerState = 0;
            this.steer = 0;
            if (this.kind == 0) {
               curvePull = 0;
            }
         } else {
            if (this.driftDir != 0) {
               // A drift ends on a straight or where the curve changes direction
               int prevSeg = this.segment - 1;
               if (prevSeg < 0) {
                  prevSeg += GameCanvas.trackSegments;
               }

               int curve = GameCanvas.curveDeltas[this.segment];
               int prevCurve = GameCanvas.curveDeltas[prevSeg];
               if (curve == 0 || ((curve ^ prevCurve) & Integer.MIN_VALUE) != 0) {
                  this.driftEnding = true;
               }
            }

            if (steerTarget == 0) {
               // With no steering and idle input, steer is set to 100 away from the centre on the
               // side the car is on; otherwise steer decays toward 0 by 300 * steerInput /
               // stats[1].
               if (inputIdle && !GameCanvas.finished) {
                  if (this.x < 0) {
                     this.steer = -100;
                  } else {
                     this.steer = 100;
                  }
               } else {
                  int damping = 300 * this.steerInput / this.stats[1];
                  if (Math.abs(damping) >= Math.abs(this.steer)) {
                     this.steer = 0;
                  } else if (this.steer < 0) {
                     this.steer += damping;
                  } else if (this.steer > 0) {
                     this.steer -= damping;
                  }
               }
            } else {
               // Steering eases toward four times the target. Example: target 100 with stats[0]
               // 1500 gives change 80, so steer rises by 40.
               steerTarget <<= 2;
               int change = 300 * (steerTarget - this.steer) / this.stats[0];
               // Integer division can round the step to zero near the target; forcing one unit
               // toward the target (two before the halving) guarantees steer still converges.
               if (this.steer != steerTarget && change == 0) {
                  change = steerTarget > this.steer ? 2 : -2;
               }

               if (this.airHeight != 0) {
                  change <<= 1;
               }

               this.steer += change >> 1;
            }
         }
      }

      boolean followCurve = true;
      // A drift against the curve's direction stops the curve from pulling the car.
      if (this.driftDir == 1 && GameCanvas.curveDeltas[this.segment] > 0 || this.driftDir == 2 && GameCanvas.curveDeltas[this.segment] < 0) {
         followCurve = false;
      }

      if (applyCurve && followCurve) {
         if (this.driftDir != 0 && !this.driftEnding) {
            // An ongoing drift overrides steer with a fixed amount toward its own side.
            this.steer = this.driftDir == 1 ? -this.steerInput : this.steerInput;
            this.steer = this.steer * 300 / this.stats[0];
         }

         int curve = (GameCanvas.curveDeltas[this.segment] << 12) / 91;
         // Curve drift grows with both speed and the curve value. Example: curve 91 gives 4096 and
         // speed 91022 gives 1100, so drift 1100 moves x by 80 with steering held or 20 without.
         int drift = ((this.speed << 12) / 91022 * 1100 >> 12) * curve >> 12;
         if (steerTarget == 0) {
            this.x += drift * 300 >> 12 >> 2;
         } else {
            this.x += drift * 300 >> 12;
         }

         // curvePull keeps the last curve pull so collisions and side hits measure steer
         // relative to it.
         curvePull = drift;
      }

      if (this.airHeight == 0) {
         this.x += this.steer * 300 >> 12;
      } else {
         // In the air steer moves x at half rate.
         this.x += (this.steer >> 1) * 300 >> 12;
      }

      // Example: speed 409600 gives 750 + 800 = 1550, more than one segment in a step.
      this.stepDistance = (this.speed * 300 >> 12) / 40 + (this.speed << 3 >> 12);
      int oldHeight = GameCanvas.segmentSlopes[this.segment];
      this.addOffset(this.stepDistance);
      this.groundPitch = GameCanvas.segmentSlopes[this.segment];
      this.landed = false;
      if (this.airHeight == 0) {
         // Take off when the ground drops away sharply
         if (oldHeight - this.groundPitch > 22) {
            this.verticalSpeed = StringTable.cos(512 - oldHeight) * this.stepDistance / 300;
            this.airHeight = (this.verticalSpeed >> 12) * 300 >> 12;
            this.airHeight -= StringTable.cos(512 - this.groundPitch) * this.offset >> 12;
            this.peakHeight = this.airHeight;
         }
      } else {
         this.airHeight += (this.verticalSpeed >> 12) * 300 >> 12;
         this.airHeight -= StringTable.cos(512 - this.groundPitch) * this.stepDistance >> 12;
         if (this.airHeight > this.peakHeight) {
            this.peakHeight = this.airHeight;
         }

         // Constant gravity per step; verticalSpeed holds the vertical velocity in 12-bit fixed point.
         this.verticalSpeed -= 300 * 2200;
         if (this.airHeight <= 0) {
            this.landed = true;
            // A hard landing on flat ground (groundPitch 0) bounces back with a third of the vertical
            // speed; otherwise the car settles.
            if (this.verticalSpeed < -4915200 && this.groundPitch == 0) {
               // Example: verticalSpeed -6000 << 12 bounces back to 2000 << 12.
               this.verticalSpeed = -(this.verticalSpeed / 3);
               this.airHeight = 1;
            } else {
               this.verticalSpeed = 0;
               this.airHeight = 0;
            }
         }
      }

      // The right-side check runs last, so a car overhanging both limits reports the right side.
      this.edgeState = 0;
      int halfWidth = this.stats[4] >> 1;
      int leftEdge = this.leftLimit();
      if (this.x - halfWidth < leftEdge) {
         this.edgeSide = 1;
         if (this.x + halfWidth < leftEdge) {
            this.edgeState = 2;
         } else {
            this.edgeState = 1;
         }
      }

      int rightEdge = this.rightLimit();
      if (this.x + halfWidth > rightEdge) {
         this.edgeSide = 2;
         if (this.x - halfWidth > rightEdge) {
            this.edgeState = 2;
         } else {
            this.edgeState = 1;
         }
      }
   }

   /**
    * Returns the left drivable bound, moved inward by each blocked lane. Example: half width 1000
    * and lane width 500 with one blocked lane gives -500.
    */
   private int leftLimit() {
      int blocked = GameCanvas.segmentLanes[this.segment] >> 2 & 3;
      return -GameCanvas.roadHalfWidth + blocked * GameCanvas.laneWidth;
   }

   private int rightLimit() {
      int blocked = GameCanvas.segmentLanes[this.segment] >> 4 & 3;
      return GameCanvas.roadHalfWidth - blocked * GameCanvas.laneWidth;
   }

   /**
    * Counts down a crash; when the timer runs out, spinning ends, and opponents also return to the
    * straight pose, since update recomputes the player's pose.
    */
   final void updateCrash(int elapsed) {
      if (this.spinTimer > 0) {
         this.spinTimer -= elapsed;
         if (this.spinTimer <= 0) {
            this.spinning = false;
            if (this.kind != 0) {
               this.steerState = 0;
            }
         }
      }

   }

   static {
      // The charge threshold equals CHARGE_MAX, and boostTimer starts at -1 so no boost is running
      // at first.
      CHARGE_THRESHOLD = CHARGE_MAX = StringTable.scaled(100);
      BOOST_TIME = StringTable.scaled(1);
      charge = 0;
      boostTimer = -1;
      BOOST_RATE = StringTable.scaled(2);
   }
}
