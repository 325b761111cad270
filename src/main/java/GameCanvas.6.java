/*
 * Runs one race stage on a full-screen canvas, with all stage state held in static fields.
 * updateRace advances the player, the optional rival (nextBgm) and the AI cars, then recomputes
 * the rank, eases the camera values and applies the time-trial checkpoint rules. renderFrame then
 * draws the HUD bands above and below the race area. It repaints only the items whose cameraShake
 * bits are set, and steps through a scripted prompt sequence from jumpTable while exitRequested is
 * true. unloadLevel2 drops every per-stage array and disposes the cars, queuing Engine ids between
 * Engine.reset and Engine.commit.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{

	//-------------------------------------------------------------------------
	
	/*
	 * Unload stage data
	 */
	private static void unloadLevel2()
	{
		header = null;
		
		// Waits 600 ms before the Engine reset while Engine reports id 5 or 6 playing, but only
		// when modeIndex is 42.
		if (nextScreen == 42 && (StringTable.isPlaying(5) || StringTable.isPlaying(6))) { try { Thread.sleep(600L); } catch (Exception exception) { } }
		
		StringTable.reset();
		StringTable.add(8);
		StringTable.add(1);
		StringTable.add(difficultyLevel);
		
		// Id 5 is queued only when hints are off, or items or demo mode are on.
		if (!hintEnabled || hasItems || demoMode)
			StringTable.add(5);
		
		StringTable.add(6);
		StringTable.add(10);
		StringTable.add(11);
		StringTable.add(12);
		StringTable.add(13);
		StringTable.add(-1);
		StringTable.add(-1);
		StringTable.add(-1);
		StringTable.add(12);
		StringTable.add(-1);
		StringTable.add(-1);
		StringTable.add(-1);
		StringTable.add(-1);
		StringTable.add(-1);
		cellCounts = null;
		distanceTable = null;
		levelHeights = null;
		gearTable = null;
		pickupStates = null;
		cosValues = null;
		pickupFlags = null;
		aiLapTimes = null;
		aiSpeeds = null;
		aiPositions = null;
		aiDistances = null;
		aiOffsets = null;
		cellCounts2 = null;
		cellDirty = null;
		// Inner arrays are nulled before the outer one so no row stays reachable through another
		// reference.
		if (cellLists != null)
		{
			int i;
			for (i = 0; i < cellLists.length; i++)
				cellLists[i] = null;
			cellLists = null;
		}
		if (cellsB != null)
		{
			int i;
			for (i = 0; i < cellsB.length; i++)
				cellsB[i] = null;
			cellsB = null;
		}
		checkpointA = null;
		checkpointB = null;
		checkpointC = null;
		backgroundImage3 = null;
		curveDeltas = null;
		rotationsY = null;
		indexBits = null;
		checkpointD = null;
		objectHalfWidths = null;
		objectHalfHeights = null;
		edgeStarts = null;
		carPositions = null;
		frameDurations = null;
		if (edgeA != null)
		{
			int i;
			for (i = 0; i < edgeA.length; i++)
				edgeA[i] = null;
			edgeA = null;
		}
		if (edgeB != null)
		{
			int i;
			for (i = 0; i < edgeB.length; i++)
				edgeB[i] = null;
			edgeB = null;
		}
		decodedSound = null;
		decodedShorts = null;
		graphicsShorts = null;
		colorData = null;
		animFrames = null;
		palette = null;
		partOffsets = null;
		if (partData != null)
		{
			int i;
			for (i = 0; i < partData.length; i++)
			{
				if (partData[i] != null)
				{
					int k;
					for (k = 0; k < partData[i].length; k++)
						partData[i][k] = null;
					partData[i] = null;
				}
			}
			partData = null;
		}
		keyCodes = null;
		keyTimers = null;
		bonusOffsets = null;
		Car.frameData = null;
		Car.frameImages = null;
		Car.frameOffsets = null;
		activeSprite = null;
		if (player != null)
		{
			player.dispose();
			player = null;
		}
		// Without a rival nextBgm is left untouched here.
		if (hasRival && nextBgm != null)
		{
			nextBgm.dispose();
			nextBgm = null;
		}
		if (bgmTracks != null)
		{
			int i;
			for (i = 0; i < bgmTracks.length; i++)
			{
				if (bgmTracks[i] != null)
				{
					bgmTracks[i].dispose();
					bgmTracks[i] = null;
				}
			}
			bgmTracks = null;
		}
		if (Car.standings != null)
		{
			int i;
			for (i = 0; i < Car.standings.length; i++)
				Car.standings[i] = null;
			Car.standings = null;
		}
		if (labelBytes != null)
		{
			int i;
			for (i = 0; i < labelBytes.length; i++)
				labelBytes[i] = null;
			labelBytes = null;
		}
		if (tileImages != null)
		{
			int i;
			for (i = 0; i < tileImages.length; i++)
				tileImages[i] = null;
			tileImages = null;
		}
		// The queued ids are committed after the cars are disposed; the loop after it needs
		// sprites to hold at least 9 entries.
		StringTable.commit();
		int i;
		for (i = 0; i < 9; i++)
			sprites[i] = null;
		pointIds = null;
		checkpointData = null;
		pointColors = null;
		Car.pathData = null;
		Car.pathTable = null;
	}

	static void showMessage(int duration, int height)
	{
		// A new message wins when the current one has expired or its height is not above the new
		// one; for example, with offset 3 a call with height 2 is ignored until chunkLength
		// reaches 0.
		if (chunkLength <= 0 || chunkOffset <= height)
		{
			chunkOffset = height;
			chunkLength = duration;
		}
	}
	
	/**
	 * Resets the graphics translation
	 */
	private static void resetOrigin()
	{
		g.translate(0, 0);
	}
	
	/**
	 * Clips the graphics clip to active area
	 */
	static void clipToRaceArea()
	{
		// Clips rows 25 to 112, the band between the 25-pixel top HUD and the bottom HUD that
		// starts at row 113.
		setClipBand(25, 88);
	}
	
	/**
	 * Sets the graphics clip to a full-width horizontal band - assumes that
	 * clipping rectangle is given in non-translated coordinate system.
	 */
	private static void setClipBand(int x, int y)
	{
		// The first argument is the top row and the second the band height; nothing changes once
		// stateIndex reaches 42.
		if (cursorY < 42)
			g.setClip(0, x, 128, y);
	}
	
	/**
	 * Render stage HUD
	 */
	private static void renderFrame()
	{
		g.setClip(0, 0, 128, 128);
		
		if (exitRequested)
		{
			// Each call handles the current prompt step; key slot 6 moves to the next row and
			// restarts the comboStreak frame count used for blinking.
			switch (jumpTable[menuStep][0])
			{
				case 0:
					drawLevelSelect();
					holdLine = true;
					holdMessage = true;
					
					if (resourceBytes[6] > 0 || resourceBytes[6] > 0)
					{
						menuStep++;
						holdLine = false;
						holdMessage = false;
						comboStreak = 0;
					}
					break;
				
				case 1:
					// Kind 1 waits until the player reaches the segment in column 1, or fires at
					// once when that column is 0; values above 3 also restart the race clock.
					if (jumpTable[menuStep][1] == 0 || player.segment == jumpTable[menuStep][1])
					{
						drawLevelSelect();
						holdLine = true;
						
						if (resourceBytes[6] > 0 || resourceBytes[6] > 0)
						{
							if (jumpTable[menuStep][1] > 3)
								resumeClock();
							
							menuStep++;
							holdLine = false;
							comboStreak = 0;
						}
					}
					break;
				
				case 2:
					holdLine = true;
					holdMessage = true;
					
					if (resourceBytes[6] > 0 || resourceBytes[6] > 0)
					{
						menuStep++;
						holdLine = false;
						holdMessage = false;
						comboStreak = 0;
					}
					break;
			}
			// After the last row the script ends and needsUpdate forces a full HUD repaint.
			if (menuStep >= jumpTable.length)
			{
				exitRequested = false;
				holdLine = false;
				holdMessage = false;
				menuStep = 0;
				comboStreak = 0;
				needsUpdate = true;
			}
			else
			{
				comboStreak++;
			}
		}
		
		// Clear upper and lower area so we can draw UI text at particular areas
		resetOrigin();
		
		// The top band is cleared with bgColor and the bottom band with colorC whenever a full
		// repaint is due or a prompt is held.
		if ((needsUpdate && !finished) || (finished && demoMode) || holdMessage || (holdLine && jumpTable[menuStep][1] > 3))
		{
			g.setColor(bgColor);
			fillClipRect(0, 0, 128, 25);
		}
		
		if ((needsUpdate && !finished) || (finished && demoMode) || holdMessage || (holdLine && jumpTable[menuStep][1] > 3))
		{
			g.setColor(colorC);
			fillClipRect(0, 113, 128, 15);
			uiSprites[6].drawFrame(g, 3, 0, 128, 0);
		}
		
		if (finished && demoMode)
			return;
		
		// Blinking messages are hidden on every other phase
		if ((holdMessage == false && cellY == 0) || (holdMessage && comboStreak % 10 > 5) || (holdLine && jumpTable[menuStep][1] > 3))
			return;
		
		if (exitRequested)
			needsUpdate = true;
		
		// Selects one bit per frame, cycling with period 6; the lap waits for bit 4 and the rank
		// for bit 8, so frameCounter 14 gives 14 % 6 = 2, blink 4, and only the lap may repaint
		// that frame. Bit 64, added on a full repaint, lets every item draw at once.
		int blink = 1 << frameCounter % 6;
		setClipBand(0, 128);
		
		// A finished race outside demo mode just blacks out both HUD bands.
		if (finished && !demoMode)
		{
			g.setColor(0);
			fillClipRect(0, 0, 128, 25);
			fillClipRect(0, 113, 128, 15);
			return;
		}
		
		// Draw HUD frame
		if (needsUpdate && ((!holdMessage) || (holdMessage && jumpTable[menuStep][1] == 2)))
		{
			blink |= 64;
			activeSprite.drawFrame(g, 7, 0, 12, 0);
			activeSprite.drawFrame(g, 14, 1, 13, 0);
			
			if (difficulty != 1)
			{
				if (!demoMode || (demoMode && holdMessage == true && jumpTable[menuStep][1] == 2))
				{
					activeSprite.drawFrame(g, 7, 0, 0, 0);
					activeSprite.drawFrame(g, 13, 1, 1, 0);
					activeSprite.drawFrame(g, 8, 96, 1, 0);
					fontSprites[0].setStyle(0);
					drawText("LAP", 79, 3, 0);
					drawText("/" + finishSegment, 105, 3, 0);
					activeSprite.drawFrame(g, 9, 96, 13, 0);
				}
			}
			// A full repaint marks every HUD item dirty through this preset mask.
			cameraShake = 328184;
			
			if (difficulty == 3)
				cameraShake |= 32;
		}
		
		// Best lap time
		if (needsUpdate && (!demoMode || (demoMode && holdMessage == true && jumpTable[menuStep][1] == 2)))
		{
			if (difficulty != 1 && difficulty != 2)
			{
				fontSprites[0].setStyle(1);
				{
					int time, index;

					index = careerRow;
					
					// Three best-lap entries per career row; careerRow 2 with bonusTimer 1 reads
					// index 7, and a value of zero or less shows dashes.
					time = bestLapTimes[index * 3 + bonusTimer];
					
					if (time > 0)
						drawTime(time, 0, 13, 6, 6, true, 0);
					else
						drawText("--:--:--", 13, 6, 6);
				}
			}
			
			if (difficulty == 2)
			{
				fontSprites[0].setStyle(1);
				drawTime(speedReadout + eventData[10], 0, 13, 18, 6, true, 0);
			}
		}
		
		// Draw current course time (normal) or remaining time (time attack)
		if (difficulty != 2)
		{
			if (!holdMessage || (holdMessage && jumpTable[menuStep][1] == 2))
			{
				fontSprites[0].setStyle(0);
				if (difficulty == 1)
				{
					if (Car.stopped)
					{
						// Draw the full time limit
						drawTime(bestTime2, 0, 13, 18, 6, true, 0);
					}
					else
					{
						int y;
						baseTime = getElapsedTime();
						// Time attack counts down from bestTime2; with a limit of 60000 and 61000
						// elapsed, the negative result is drawn as 0.
						y = bestTime2 - baseTime;
						
						// Draw remaining time (for time attack)
						if (y < 0)
							y = 0;
						drawTime(y, 0, 13, 18, 6, true, 0);
					}
				}
				else
				{
					if (Car.stopped)
					{
						// Draw zero time
						drawTime(0, 0, 13, 18, 6, true, 0);
					}
					else
					{
						baseTime = getElapsedTime();
						drawTime(baseTime, 0, 13, 18, 6, true, 0);
					}
				}
			}
		}
		
		// Notification area redraw
		if (cameraShake != 0 && (!demoMode || (demoMode && holdMessage == true && jumpTable[menuStep][1] == 2)))
		{
			int index = 0;
			
			// Lap number
			if (difficulty != 1)
			{
				if ((cameraShake & 8) != 0 && (blink & (4 | 64)) != 0)
				{
					int lap;
					g.setColor(0xFF000000);
					fillClipRect(96 + 1, 1, 6, 9);
					fontSprites[index].setStyle(0);
					lap = player.lap;
					// The lap number is clamped to 1..finishSegment, so lap 0 at the start and the
					// lap after finishing still show a valid value.
					lap = Math.max(lap, 1);
					lap = Math.min(lap, finishSegment);
					drawText("" + lap, 96 + 1 + 2, 3, 0);
					cameraShake &= ~8;
				}
			}
			
			g.setColor(bgColor);
			
			// Rank
			if (difficulty != 1 && difficulty != 2)
			{
				if ((cameraShake & 16) != 0 && (blink & (8 | 64)) != 0)
				{
					g.setColor(0xFF000000);
					fillClipRect(89, 13, 6, 9);
					fontSprites[index].setStyle(1);
					{
						int rank;
						rank = bgmVolume + 1;
						drawText(rank + "", 89, 15, 0);
					}
					cameraShake &= ~16;
				}
			}
			
			// Number of ranks
			if (difficulty != 1 && difficulty != 2)
			{
				if ((cameraShake & 32) != 0 && (blink & (8 | 64)) != 0)
				{
					fillClipRect(89 + 7, 13, 6, 9);
					fontSprites[index].setStyle(1);
					{
						int rank;
						rank = activeLayer + 1;
						drawText("/" + rank, 89 + 7 - 1, 15, 0);
					}
					cameraShake &= ~32;
				}
			}
		}
		
		// Speed
		if (!holdMessage || (holdMessage && jumpTable[menuStep][1] == 0))
		{
			if (needsUpdate)
				activeSprite.drawFrame(g, 10, 79 - 6, 124 - 11, 0);
			
			fontSprites[0].setStyle(0);
			
			g.setColor(0xFF456985);
			g.fillRect(81, 114, 20, 8);
			
			// Speed carries 12 fractional bits; it is scaled by 3.6 for km/h or 2.2 for mph before
			// the fraction is dropped, so a speed of 40960 reads 36 km/h or 22 mph.
			int speed = player.speed, value;
			if (speed == 0)
				value = 0;
			else
			{
				if (active)
					value = (speed * 36 / 10) >> 12;
				else
					value = (speed * 22 / 10) >> 12;
			}
			drawNumber(value, -1, 0, 0, 99, 118, 10);
			if (needsUpdate)
				drawTextById((active ? 27 : 28), 99 + 2, 118, 6);
			
			cameraShake &= ~65536;
		}
		
		// Progress bar
		if (!holdMessage || (holdMessage && jumpTable[menuStep][1] == 1))
		{
			// Car.progressMax must be nonzero; the fill is revealed from the right edge, so half
			// progress gives w = 24 and clips to x 104 to 127.
			int w = 48 * Car.progress / Car.progressMax;
			activeSprite.drawFrame(g, 11, 79, 124, 0);
			g.setClip(128 - w, 124, w, 4);
			activeSprite.drawFrame(g, 12, 79, 124, 0);
			g.setClip(0, 0, 128, 128);
		}
		
		if (projectileCount > 0)
			projectileCount -= particleCount;
	}

	private static void updateRace(int dur) 
	{
		frameDirty = true;
		
		// Cleared before control and move so collided reports only this frame's contact, which the
		// carType 2 rule reads below.
		player.collided = false;
		player.control(dur);
		player.move(dur);

		if (hasRival)
		{
			nextBgm.autoControl(dur);
			nextBgm.move(dur);
		}

		player.finishUpdate();

		// AI cars are updated only after the player's finishUpdate, and the rival's finishUpdate
		// and updateAi run after them.
		for (int i = 0; i < bgmTracks.length; i++)
		{
			if (bgmTracks[i].active)
				bgmTracks[i].updateAi();
		}

		if (hasRival)
		{
			if (nextBgm.active)
			{
				nextBgm.finishUpdate();
				nextBgm.updateAi();
			}
		}

		// Current rank
		if (hasRival)
		{
			// In difficulty 4 the rank is 0 or 1: 1 when the inactive rival or an active rival
			// ahead leads.
			if (difficulty == 4 && !finished)
			{
				if (nextBgm.active)
				{
					bgmVolume = 0;

					if (nextBgm.distanceTo(player) > 0)
						bgmVolume++;
				}
				else 
				{	
					bgmVolume = 1;
				}
			}
			else
			{
				if (!finished)
				{
					if (difficulty == 0 || difficulty == 3)
					{
						bgmVolume = Car.standings[nextBgm.slot][2];

						if (nextBgm.active)
						{
							if (nextBgm.distanceTo(player) > 0)
								bgmVolume++;
						}
					}
					else
					{
						if (difficulty == 1)
						{
							// Difficulty 1 has no position: reaching bonusCounts[0] puts bgmVolume
							// at bonusCounts.length (3), otherwise 0.
							if (eventData[11] >= bonusCounts[0])
								bgmVolume = bonusCounts.length;
							else
								bgmVolume = 0;
						}
						else if (difficulty == 2)
						{
							int dr = speedReadout;
							dr += eventData[10];

							// Scans from the last threshold down; with thresholds {100, 200, 300}
							// and dr 250 it stops at i = 1, giving rank 1. When dr exceeds none,
							// bgmVolume keeps its previous value.
							for (int i = bonusCounts.length - 1; i >= 0; i--)
							{
								if (dr > bonusCounts[i])
								{
									bgmVolume = bonusCounts.length - 1 - i;
									break;
								}
							}
						}
					}
				}
			}
		}
		else 
		{
			bgmVolume = 0;
		}

		if (comboCount != bgmVolume)
		{
			cameraShake |= 16;
			comboCount = bgmVolume;
		}

		horizonY = 68 + (arcY >> 1);

		// Eases lateralSpeed toward the player's scaled lateral velocity by a dur fraction clamped
		// to 0..4096 (one whole step); dur 1024 closes a quarter of the gap. The result is then
		// capped at ±150.
		lateralSpeed += ((Math.min(Math.max(dur, 0), 0x1000) * ((-player.lateralVelocity >> 4) - lateralSpeed)) >> 12);
		if (Math.abs(lateralSpeed) > 150)
		{
			lateralSpeed = ((lateralSpeed >= 0) ? 1 : -1) * 150;
		}

		// heightOffset and baseHeight use the same easing, five and three times faster
		// respectively.
		heightOffset += Math.min(Math.max(dur * 5, 0), 0x1000) * (player.elevation - heightOffset) >> 12;

		if (debugMode)
		{
			currentSegment = player.segment;
			// The camera sits 640 + bulletY units behind the player; with segmentPos 300 and
			// bulletY 0 cameraZ is -340, which the wrap below turns into 684 in the previous
			// segment.
			cameraZ = player.segmentPos - (640 + bulletY);
		}

		// Camera lies in the previous segment
		if (cameraZ < 0)
		{
			cameraZ += 1024;
			// Stepping back from segment 0 wraps to the last of entryCount2 segments.
			if (--currentSegment < 0)
				currentSegment += entryCount2;

			// Lateral camera offset: two cosine terms cover the part of the previous segment plus
			// the player's segment, while in the else branch one term scaled by segmentPos is
			// enough.
			bulletSpeed = -(curveDeltas[player.segment] * player.segmentPos) >> 10;
			cameraX = player.x - (StringTable.cos(512 - bulletSpeed) << 10 >> 12)
					- (StringTable.cos(512 - (bulletSpeed + curveDeltas[player.segment])) * player.segmentPos >> 12);
		}
		else
		{
			bulletSpeed = curveDeltas[player.segment] * (1024 - player.segmentPos) >> 10;
			cameraX = player.x - (StringTable.cos(512 - bulletSpeed) * player.segmentPos >> 12);
		}

		cameraX += lateralSpeed;

		baseHeight += Math.min(Math.max(dur * 3, 0), 0x1000) * (rotationsY[currentSegment] - baseHeight) >> 12;

		hudX = 25;

		if (difficulty == 4)
		{
			// In difficulty 4 the rival starts moving once it is within 80 units of the player,
			// taking the player's current speed.
			if (!nextBgm.active && Math.abs(player.distanceTo(nextBgm) >> 10) < 80)
			{
				nextBgm.active = true;
				nextBgm.speed = player.speed;
			}
		}

		if (difficulty == 3 && player.lap >= 1)
		{
			{
				int step;
				step = player.segment;

				switch (carType)
				{
				case 2:
					// carType 2 counts frames in which the player slides and collides.
					if (player.sliding && player.collided)
						cutsceneTimer++;
					break;

				case 4:

					// Entering the checkpoint window
					if (checkpointIndex2 != -1 && 
							step == checkpointTable[carLevel][checkpointIndex2 + 1] && 
							checkpointTable[carLevel][checkpointIndex2] != -1)
					{
						formatMessage(StringTable.text(29), new String[] { "" + checkpointTable[carLevel][checkpointIndex2] });
					}

					// Move on to the next checkpoint window
					if (checkpointIndex2 != -1 && step > checkpointTable[carLevel][checkpointIndex2 + 2])
					{
						if (checkpointIndex2 + 3 < checkpointTable[carLevel].length)
						{
							checkpointIndex2 += 3;
							{
								if (checkpointTable[carLevel][checkpointIndex2] != -1)
								{
									creditsScroll = toAngleFixed(checkpointTable[carLevel][checkpointIndex2]);
									bonusEnergy = 0;
								}
								else
								{
									creditsScroll = -1;
								}

								checkpointMin = checkpointTable[carLevel][checkpointIndex2 + 1];
								checkpointMax = checkpointTable[carLevel][checkpointIndex2 + 2];
							}
						}
						else
						{
							checkpointIndex2 = -1;
							checkpointMin = -1;
							checkpointMax = -1;
						}
					}

					// Within the checkpoint window at the required speed
					if (step >= checkpointMin && step < checkpointMax &&
							checkpointTable[carLevel][checkpointIndex2] != -1)
					{
						// A hit is counted once per window, because the bounds are cleared right
						// after it.
						if (player.speed >= creditsScroll)
						{
							cutsceneTimer++;
							checkpointHits[checkpointIndex2 / 3]++;
							bonusEnergy += 256;
							checkpointMin = -1;
							checkpointMax = -1;
						}
					}
					break;
				}
			}

			// Passing the final lap records the completion check in crashed; finished stays false
			// while hasItems is set.
			if (player.lap > finishSegment)
			{
				crashed = isStageComplete();
				
				if (!hasItems)
					finished = true;
			}
			else if (0L > 0L && System.currentTimeMillis() >= 0L)
			{
				crashed = isStageComplete();
				if (!hasItems)
					finished = true;
			}
		}
	}

}
