/*
 * Keeps a racing career in static fields, saves it as one fixed-layout byte record in a record
 * store named "GT_Racing_2", and turns it into calendar-based news and race-result messages.
 * loadItemListData reads that record, or writes a fresh one when none exists, then rebuilds the
 * per-day lane table for the current month. Most setters call saveItemListData right away, so the
 * record tracks the fields. buildNewsMessage and processRaceResult look up the current day
 * (newsVar_3) in that lane table and queue text through queueMessage. The text formatters all
 * share textBuffer, so each call overwrites the previous result.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable
{

	// Writes the career into a 157 byte record
	private static void saveItemListData()
	{
		// Header bytes 0-2, 4-5 and 79-83 are always written. The body goes in only for a started
		// career, and any byte not written stays zero.
		byte[] obj = new byte[157];
		
		obj[0] = (byte) cellY;
		obj[1] = (byte) currentScreen;
		obj[2] = (byte) (active ? 1 : 0);
		obj[81] = (byte) (initialized ? 1 : 0);
		obj[82] = (byte) (isPlaying ? 1 : 0);
		obj[83] = (byte) careerIndex;
		obj[4] = (byte) aiAttack;
		obj[5] = (byte) aiDefense;
		obj[79] = (byte) (careerStarted ? 1 : 0);
		obj[80] = (byte) (bossAlive ? 1 : 0);
		
		// The loader reads the body only on this same test (itemPaintNum non-zero), so a career
		// that has not started saves and loads as header only.
		if (aiDefense != 0)
		{
			writeIntLittleEndian(obj, 6, pathStart);
			writeIntLittleEndian(obj, 7, flags2);
			writeIntLittleEndian(obj, 15, gridStartX);
			writeIntLittleEndian(obj, 19, elapsedSinceStart);
			writeIntLittleEndian(obj, 23, animTicks);
			writeIntLittleEndian(obj, 27, gridEndY);
			writeIntLittleEndian(obj, 31, cellSize);
			writeIntLittleEndian(obj, 35, badgeFlags);
			writeIntLittleEndian(obj, 39, badgeFlags2);
			writeIntLittleEndian(obj, 43, milestoneFlags);
			writeIntLittleEndian(obj, 47, milestoneFlags2);
			
			if (playerName != null)
			{
				// One length byte at offset 48 and the raw name bytes from offset 52 let the
				// loader rebuild a string of exactly that many bytes.
				obj[48] = (byte) playerName.length();
				try
				{
					byte[] nameBytes = playerName.getBytes();
					copyArray(nameBytes, 0, obj, 52, nameBytes.length);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			obj[60] = (byte) aiState;
			obj[61] = (byte) aiTimer;
			obj[62] = (byte) aiTarget;
			// Money is stored as four little-endian bytes at offsets 63 to 66, which is why the
			// next single byte is at 67.
			writeIntLittleEndian(obj, 63, score);
			obj[67] = (byte) aiSpeed;
			obj[68] = (byte) aiCooldown;
			obj[69] = (byte) aiAggro;
			obj[70] = (byte) aiPatrol;
			writeIntLittleEndian(obj, 71, aiFlee);
			obj[75] = (byte) aiHealth;
			obj[76] = (byte) (eventSeen ? 1 : 0);
			obj[77] = (byte) aiGroup;
			obj[78] = (byte) (isAiLocked ? 1 : 0);
			obj[3] = (byte) (initialized2 ? 1 : 0);
			obj[85] = (byte) (hasSavedName ? 1 : 0);
			obj[86] = (byte) (downArrowShown ? 1 : 0);
			
			if (menuCache != null)
			{
				for (int i = 0; i < 5; i++)
				{
					obj[i + 87] = (byte) menuCache[i];
				}
			}
			
			obj[92] = (byte) entrySize;
			obj[93] = (byte) cellX;
			
			// Allocated on demand so the loop below writes zeros instead of failing when no ranks
			// exist yet.
			if (bestLapTimes == null)
			{
				bestLapTimes = new int[12];
			}
			
			for (int i = 0; i < 12; i++)
			{
				// Each rank takes four bytes: rank 0 is at 94 and rank 11 at 138 to 141, just
				// before the class grid starts at 142.
				writeIntLittleEndian(obj, 94 + (i << 2), bestLapTimes[i]);
			}
			
			if (flagBits != null)
			{
				for (int i = 0; i < 5; i++)
				{
					for (int j = 0; j < 3; j++)
					{
						// The 5x3 grid is stored row by row from 142, so entry [4][2] lands at 142
						// + 14 = 156, the last byte of the record.
						obj[142 + (i * 3 + j)] = (byte) flagBits[i][j];
					}
				}
			}
		}
		
		byte[] data = obj;
		
		String storeKey = "GT_Racing_2";
		try
		{
			openStore(storeKey);
			
			// A fresh store's first record gets ID 1, so that record is overwritten when it exists
			// and added otherwise. Store errors are ignored, and closeStore runs in both cases.
			if (recordStore.getNumRecords() > 0)
			{
				recordStore.setRecord(1, data, 0, data.length);
			} else
			{
				recordStore.addRecord(data, 0, data.length);
			}
		} catch (RecordStoreException e)
		{
		}
		
		closeStore();
	}

	/**
	 * Resets the career to a new game and saves it. Stat bonuses are taken out of itemLevelTable
	 * first, so the table goes back to its base values.
	 */
	private static void resetItemListData()
	{
		buildActiveItemList();
		if (flagBits == null)
		{
			flagBits = new int[5][3];
		}
		
		for (int i = 0; i < 5; i++)
		{
			// itemLevelTable rows are 11 ints wide; for example, item 3 starts at index 33, and
			// statSlotOrder picks the column inside that row.
			int grid = i * 11;
			for (int j = 0; j < 3; j++)
			{
				if (j == 2)
				{
					continue;
				}
				// Walks the same ranks, from countStatFlag down to 0, that loadItemListData passes
				// to applyStatRank. Column 2 is skipped there too.
				int rank = countStatFlag(i, j);
				while (rank >= 0)
				{
					for (int slot = 0; slot < 4; slot++)
					{
						// Each statRomParams row packs 8 ints per rank and 2 per slot. For
						// example, rank 2, slot 1, column 0 reads index 16 + 2 + 0 = 18.
						int grade = statRomParams[i][(rank << 3) + (slot << 1) + j];
						itemLevelTable[grid + mapIds[slot]] -= grade;
					}
					rank--;
				}
			}
		}
		
		inventorySlot = -1;
		for (int p = 0; p < 5; p++)
		{
			for (int q = 0; q < 3; q++)
			{
				flagBits[p][q] = 0;
			}
			applyStatToChapter(p, 2, menuCache[p]);
		}
		
		bossAlive = false;
		isAiHidden = false;
		active = true;
		initialized2 = false;
		playerName = "";
		score = 0;
		levelCleared = 0;
		animStep = 0;
		eventData[9] = 0;
		downArrowShown = false;
		gridStartX = 0;
		elapsedSinceStart = 0;
		animTicks = 0;
		gridEndY = 0;
		cellSize = 0;
		badgeFlags = 0;
		badgeFlags2 = 0;
		milestoneFlags2 = 0;
		setOption(0, true);
		pathStart = 1;
		cellX = 1;
		aiAttack = 0;
		aiDefense = 0;
		downArrowShown = false;
		for (int r = 0; r < 12; r++)
		{
			bestLapTimes[r] = 0;
		}
		entrySize = 0;
		careerRow = 0;
		bonusTimer = 0;
		// itemPaintNum is now 0, so this save writes only the header and leaves the body bytes
		// zero.
		saveItemListData();
	}

	private static void appendDigits(int number)
	{
		// Pads a thousands group to three digits: 7 becomes "007" and 42 becomes "042". Values
		// from 0 to 999 are expected.
		if (number < 100)
			textBuffer.append('0');
		if (number < 10)
			textBuffer.append('0');
		textBuffer.append(number);
	}

	// Formats value with comma separated thousands into textBuffer
	private static void formatThousands(int value, char overflow)
	{
		String str;
		textBuffer.delete(0, textBuffer.length());
		// Traced for 1234567: millions 1 gives "1,", thousands 234 gives "234," and the rest gives
		// "567", so the result is "1,234,567". For 5007 it is "5,007", and 42 stays "42".
		int millions = value / 1000000;
		int millionsDigits = millions;
		if (millions != 0)
		{
			textBuffer.append(millions);
			textBuffer.append(',');
			value -= millionsDigits * 1000000;
		}
		int thousands = value / 1000;
		int thousandsDigits = thousands;
		if (thousands != 0 || millionsDigits != 0)
		{
			if (millionsDigits != 0)
			{
				appendDigits(thousands);
			} else
			{
				textBuffer.append(thousands);
			}
			textBuffer.append(',');
			value -= thousandsDigits * 1000;
		}
		if (thousandsDigits == 0 && millionsDigits == 0)
		{
			textBuffer.append(value);
		} else
		{
			appendDigits(value);
		}
		str = textBuffer.toString();
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(str);
	}

	private static void loadItemListData()
	{
		// Defaults are set before reading, so these values stay in place when no record is found
		// or the read fails partway.
		score = 0;
		aiSpeed = 0;
		aiCooldown = 0;
		aiAggro = 0;
		// newsVar_3 and newsVar_2 are a zero-based day and month, shown as +1 by formatDate below,
		// and newsVariable is passed in the year position.
		aiPatrol = 7;
		aiHealth = 0;
		aiFlee = 8;
		aiAttack = 0;
		aiDefense = 0;
		eventSeen = true;
		pathStart = 0;
		flags2 = 0;
		badgeFlags = 0;
		badgeFlags2 = 0;
		milestoneFlags = 0;
		milestoneFlags2 = 0;
		try
		{
			byte[] data = loadRecordData_DEF("GT_Racing_2");
			if (data == null)
			{
				// First run: set up empty tables, apply the class-2 stat for each item, then save
				// so the next load finds a record.
				menuCache = new int[5];
				buildActiveItemList();
				flagBits = new int[5][3];
				for (int i = 0; i < 5; i++)
				{
					for (int j = 0; j < 3; j++)
					{
						flagBits[i][j] = 0;
					}
					applyStatToChapter(i, 2, menuCache[i]);
				}
				bestLapTimes = new int[12];
				for (int i = 0; i < 12; i++)
				{
					bestLapTimes[i] = 0;
				}
				saveItemListData();
			} else
			{
				cellY = data[0];
				currentScreen = data[1];
				active = data[2] == 1;
				initialized2 = data[3] == 1;
				aiAttack = data[4];
				aiDefense = data[5];
				careerStarted = data[79] == 1;
				bossAlive = data[80] == 1;
				if (aiDefense != 0)
				{
					pathStart = readIntLe(data, 6);
					flags2 = readIntLe(data, 7);
					gridStartX = readIntLe(data, 15);
					elapsedSinceStart = readIntLe(data, 19);
					animTicks = readIntLe(data, 23);
					gridEndY = readIntLe(data, 27);
					cellSize = readIntLe(data, 31);
					badgeFlags = readIntLe(data, 35);
					badgeFlags2 = readIntLe(data, 39);
					milestoneFlags = readIntLe(data, 43);
					milestoneFlags2 = readIntLe(data, 47);
					playerName = new String();
					// The name length comes from byte 48, so the new String has exactly the bytes
					// that were saved.
					byte[] nameBuf = new byte[data[48]];
					byte[] dstBuf = nameBuf;
					copyArray(data, 52, dstBuf, 0, dstBuf.length);
					playerName = new String(nameBuf);
					aiState = data[60];
					aiTimer = data[61];
					aiTarget = data[62];
					score = readIntLe(data, 63);
					aiSpeed = data[67];
					aiCooldown = data[68];
					aiAggro = data[69];
					aiPatrol = data[70];
					aiFlee = readIntLe(data, 71);
					aiHealth = data[75];
					eventSeen = data[76] == 1;
					aiGroup = data[77];
					isAiLocked = data[78] == 1;
					initialized = data[81] == 1;
					isPlaying = data[82] == 1;
					careerIndex = data[83];
					hasSavedName = data[85] == 1;
					downArrowShown = data[86] == 1;
					menuCache = new int[5];
					flagBits = new int[5][3];
					for (int i = 0; i < 5; i++)
					{
						menuCache[i] = data[i + 87];
						for (int j = 0; j < 3; j++)
						{
							flagBits[i][j] = data[142 + i * 3 + j];
						}
						// Runs after this item's class row is restored, and re-applies ranks from
						// countStatFlag down to 0 for columns 0 and 1.
						for (int j = 0; j < 3; j++)
						{
							if (j != 2)
							{
								for (int k = countStatFlag(i, j); k >= 0; k--)
								{
									applyStatRank(i, j, k);
								}
							}
						}
					}
					entrySize = data[92];
					cellX = data[93];
					bestLapTimes = new int[12];
					for (int i = 0; i < 12; i++)
					{
						bestLapTimes[i] = readIntLe(data, 94 + (i << 2));
					}
				}
			}
		} catch (Exception ex)
		{
			// Any exception, such as a record too short for the offsets read, is reported here.
			// Fields already read keep their values.
			System.out.println("Unable to load career");
		}
		// Runs on every load: sets bit 0 of the player mask, item 0's unlock and rank bit 2, and
		// each of these saves the record again.
		setPlayerSelected(0);
		setUnlockedItem(0);
		setRankMask(2);
		// Leaves the current date in textBuffer, as in "03/09/…" for day index 2 and month index
		// 8.
		formatDate(aiAggro + 1, aiPatrol + 1, aiFlee);
		aiGroup = -1;
		buildItemLaneData();
	}

	private static int getTrackNameId(int track)
	{
		// trackInfo holds two ints per track, and the second is the text ID; track 3 reads index
		// 7.
		return cellRowsW[(track << 1) + 1];
	}

	private static boolean buildNewsMessage()
	{
		aiGroup = -1;
		// Only stages after 2 use the monthly lane table; earlier stages build their message from
		// an eventData row.
		if (aiDefense > 2)
		{
			// Two lane ints per day, so day index 5 reads entries 10 and 11.
			int dayIndex = aiAggro << 1;
			int laneType = aiScores[dayIndex];
			int laneOffset = aiScores[dayIndex + 1];
			switch (laneType)
			{
			case 0:
			{
				// A type-0 entry points to a newsData row: [0] is the event ID, [3] the required
				// newsNUM and [4] to [8] the required item IDs, ended by a negative value.
				int requiredLevel = newsData[laneOffset + 3];
				int eventId = newsData[laneOffset];
				boolean eligible = false;
				// Eligible as soon as a listed item is selected. If the list ends after one or
				// more items that don't match, it stays ineligible.
				for (int slot = 4; slot <= 8; slot++)
				{
					int requiredItem = newsData[laneOffset + slot];
					if (requiredItem < 0)
					{
						// no requirement listed at all counts as eligible
						eligible = slot == 4;
						break;
					}
					if (isPlayerSelected(requiredItem))
					{
						eligible = true;
						break;
					}
				}
				// Both branches format the same text; they differ only in the stage they store: 7
				// when eligible with enough newsNUM, otherwise 8.
				if (aiSpeed >= requiredLevel && eligible)
				{
					aiDefense = 7;
					String eventName = StringTable.getText(getEventNameId(eventId));
					String[] args = {playerName, eventName};
					formatMessage(StringTable.getText(0), args);
					aiGroup = 0;
				} else
				{
					aiDefense = 8;
					String eventName = StringTable.getText(getEventNameId(eventId));
					String[] args = {playerName, eventName};
					formatMessage(StringTable.getText(0), args);
					aiGroup = 0;
				}
				return true;
			}
			case 1:
			{
				aiDefense = 5;
				formatMessage(StringTable.getText(0), new String[]{playerName});
				aiGroup = 0;
				return true;
			}
			case 2:
				aiDefense = 6;
				aiGroup = 0;
				return true;
			default:
				// Returns false for any lane type other than 0 to 2, which is the signal
				// processRaceResult loops on.
				return false;
			}
		}
		// eventData rows are seven ints long; itemPaintNum 2 reads row 0 and its track ID at index
		// 2.
		int eventOffset = (aiDefense - 2) * 7;
		int trackNameId = getTrackNameId(attackTable[eventOffset + 2]);
		String[] args = {playerName, StringTable.getText(trackNameId)};
		formatMessage(StringTable.getText(0), args);
		aiGroup = 0;
		return true;
	}

	private static void addResultMessage(int kind, int position, int track, boolean won)
	{
		// Kinds 3 and 4 queue text 341, and only on a win. Kind 5 queues the track name itself,
		// kind 6 uses the track name as the body, and any other kind queues nothing.
		String body = StringTable.getText(341);
		switch (kind)
		{
		case 3:
			if (won)
			{
				break;
			}
			return;
		case 4:
			if (won)
			{
				break;
			}
			return;
		case 5:
		{
			String trackName = StringTable.getText(getTrackNameId(track));
			String title;
			if (won && (position != 0 || track != 0))
			{
				title = StringTable.getText(0);
			} else
			{
				title = StringTable.getText(0);
			}
			queueMessage(-1, title, trackName, won);
			return;
		}
		case 6:
			body = StringTable.getText(getTrackNameId(track));
			break;
		default:
			return;
		}
		queueMessage(-1, StringTable.getText(0), body, won);
	}

	private static void buildItemLaneData()
	{
		int counter;
		int subCode;
		// Days in the month from the zero-based month: index 1 gives 28, indexes 3, 5, 8 and 10
		// give 30, and the rest give 31.
		if (aiPatrol != 1)
		{
			if (aiPatrol == 3 || aiPatrol == 5 || aiPatrol == 8 || aiPatrol == 10)
			{
				counter = 30;
			} else
			{
				counter = 31;
			}
		} else
		{
			counter = 28;
		}
		aiScores = new int[counter << 1];
		// License and tutorial rows are seven ints long and start at 21 + newsType * 70. With
		// newsType 1 the base is 91: the second license is at 98 and the first tutorial at 126.
		int unlockedSlots = 21 + aiHealth * 70;
		int licenseCount = 0;
		int tutorialCount = 0;
		int entryIndex = 0;
		int index = 0;
		while (index < aiScores.length)
		{
			int templateEntryId = cellRowsX[entryIndex++];
			subCode = 3;
			int offset = 0;
			// Template IDs 0 to 5 point to nine-int newsData rows, for example ID 2 to offset 18.
			// IDs 7 and 8 count only while newsType is below 2, and everything else becomes type 3
			// with offset 0.
			if (templateEntryId >= 0 && templateEntryId <= 5)
			{
				subCode = 0;
				offset = templateEntryId * 9;
			} else if (aiHealth < 2)
			{
				if (templateEntryId == 7)
				{
					subCode = 1;
					offset = unlockedSlots + licenseCount * 7;
					licenseCount++;
				} else if (templateEntryId == 8)
				{
					subCode = 2;
					offset = unlockedSlots + 35 + tutorialCount * 7;
					tutorialCount++;
				}
			}
			aiScores[index] = subCode;
			aiScores[index + 1] = offset;
			index += 2;
		}
	}

	private static void setPlayerSelected(int bit)
	{
		// Each of these bit-mask setters saves the career as soon as the bit is set, so only bits
		// 0 to 31 are meaningful.
		pathStart |= 1 << bit;
		saveItemListData();
	}

	private static boolean isPlayerSelected(int bit)
	{
		if ((pathStart & 1 << bit) != 0)
		{
			return true;
		}
		return false;
	}

	private static void setUnlockFlag(int bit)
	{
		badgeFlags |= 1 << bit;
		saveItemListData();
	}

	private static void setRankMask(int bit)
	{
		milestoneFlags |= 1 << bit;
		saveItemListData();
	}

	private static boolean hasRankMask(int bit)
	{
		if ((milestoneFlags & 1 << bit) != 0)
		{
			return true;
		}
		return false;
	}

	private static void setMoney(int money)
	{
		score = money;
		// Caps money at seven digits: 9999500 plus 800 is stored as 9999999.
		if (money >= 10000000)
		{
			score = 9999999;
		}
		saveItemListData();
	}

	private static void formatDate(int day, int month, int year)
	{
		textBuffer.delete(0, textBuffer.length());
		// Pads each part to two digits, so 3 becomes "03" while 12 stays "12".
		if (day < 10)
		{
			textBuffer.append("0");
		}
		textBuffer.append(day);
		textBuffer.append("/");
		if (month < 10)
		{
			textBuffer.append("0");
		}
		textBuffer.append(month);
		textBuffer.append("/");
		if (year < 10)
		{
			textBuffer.append("0");
		}
		textBuffer.append(year);
	}

	private static void applyRaceResult(boolean won, int reward)
	{
		if (aiDefense > 2)
		{
			setMoney(score + reward);
			// newsNUM gains 2 only while it is below 50, capped at 50, and one more on a win,
			// capped at 100. For example, 49 goes to 51, is cut to 50, and a win brings it to 51.
			if (aiSpeed < 50 && (aiSpeed += 2) > 50)
			{
				aiSpeed = 50;
			}
			if (won && ++aiSpeed > 100)
			{
				aiSpeed = 100;
			}
			if (aiSpeed > 20 && !hasRankMask(0))
			{
				setRankMask(0);
			}
			if (aiSpeed > 50 && !hasRankMask(1))
			{
				setRankMask(1);
			}
		}
		if (won)
		{
			switch (aiDefense)
			{
			case 3:
				setUnlockFlag(4);
				break;
			case 4:
				setUnlockFlag(1);
				break;
			default:
				break;
			}
		}
		// Keeps the stage just finished in itemToolNum, which processRaceResult reads to pick its
		// messages.
		aiAttack = aiDefense;
		// This test holds only for stage 2, so a win there moves the career on to stage 3.
		if (aiDefense >= 2 && aiDefense <= 2 && won)
		{
			aiDefense++;
		}
		eventSeen = won;
		saveItemListData();
	}

	private static void processRaceResult(boolean won)
	{
		// Clears the message queue, so the next queueMessage allocates fresh arrays.
		levelStars = null;
		levelNames = null;
		levelScore = 0;
		levelTime = 0;
		int dayIndex = aiAggro << 1;
		int laneOffset = aiScores[dayIndex + 1];
		int track = attackTable[laneOffset + 2];
		switch (aiDefense)
		{
		// Stage 3 sets flags 3 and 7, then falls through into the stage 4 handling.
		case 3:
			setUnlockFlag(3);
			setUnlockFlag(7);
		case 4:
		{
			if (aiAttack > 1)
			{
				addResultMessage(aiDefense - 1, 0, track, won);
			}
			buildNewsMessage();
			break;
		}
		default:
		{
			int previous = aiAttack;
			// Maps the finished stage to its lane type: stage 5 to type 1, stage 6 to type 2, and
			// any other stage to type 3.
			int laneType = 3;
			if (previous == 5)
			{
				laneType = 1;
			} else if (previous == 6)
			{
				laneType = 2;
			}
			int wanted = laneType;
			int count = 0;
			// Counts matching days up to and including today. If the type appears on days 1 and 3
			// and today is day 4, the count is 2, and the position passed on is 1.
			for (int i = 0; i < aiScores.length && i <= aiAggro << 1; i += 2)
			{
				if (aiScores[i] == wanted)
				{
					count++;
				}
			}
			addResultMessage(aiAttack, count - 1, track, won);
			do
			{
				formatDate(aiAggro + 1, aiPatrol + 1, aiFlee);
			} while (!buildNewsMessage());
			break;
		}
		}
		saveItemListData();
	}

	private static void loadSelectedEvent()
	{
		// Event rows are seven ints long, three per group; group 1, index 2 starts at offset 35.
		int offset = 7 * (3 * careerRow + bonusTimer);
		bestTime2 = attackTable[offset + 1];
		bonusValue = attackTable[offset + 2];
		helpPage = attackTable[offset + 5];
		// Maps the event's type to a race mode: type 4 to mode 4, type 5 to mode 2, type 1 to mode
		// 1, and any other type to mode 0.
		if (bestTime2 == 4)
		{
			difficulty = 4;
		} else if (bestTime2 == 5)
		{
			difficulty = 2;
		} else if (bestTime2 == 1)
		{
			difficulty = 1;
		} else
		{
			difficulty = 0;
		}
		startEvent();
	}

	private static boolean updateButtonPress()
	{
		if (activeAnim != -1)
		{
			// Returns true while a press is still pending; once 120 units of frameDelta have added
			// up, the button is marked released.
			if ((animTime += (long) elapsedTicks) >= 120L)
			{
				animStates[activeAnim] = 2;
				activeAnim = -1;
			}
			return true;
		}
		return false;
	}

	private static void pressButton(int button)
	{
		// Pressing the button already held does not restart its timer. Switching buttons releases
		// the old one at once.
		if (button != activeAnim)
		{
			if (activeAnim != -1)
			{
				animStates[activeAnim] = 2;
			}
			activeAnim = button;
			animStates[activeAnim] = 1;
			animTime = 0L;
		}
	}

	private static void setMessageText(String text)
	{
		// Only the last assignments last: the state ends at 2 and the progress at 0, with the text
		// wrapped by font 0 to width 102.
		battlePhase = 1;
		battleTimer = 50;
		battleText = null;
		battleTimer = 0;
		battlePhase = 2;
		battleText = activeLayers[0].wrapText(text, 102);
	}

	private static void queueMessage(int kind, String title, String body, boolean won)
	{
		// A win gets icon ID 339; otherwise -1 marks no icon.
		int iconId = won ? 339 : -1;
		String bodyText = body;
		String titleText = title;
		if (levelStars == null)
		{
			levelStars = new int[20];
			levelNames = new String[10];
		}
		int paramIndex = 4 * levelScore;
		// The popup flag is 1 only when showNewsPopup and newsActive are both set. With the popup
		// off, newsActive is also cleared.
		if (isAiDefeated && isAiLocked)
		{
			levelStars[paramIndex] = 1;
		} else
		{
			levelStars[paramIndex] = 0;
		}
		if (!isAiDefeated)
		{
			isAiLocked = false;
		}
		levelStars[paramIndex + 1] = 0;
		levelStars[paramIndex + 3] = -1;
		levelStars[paramIndex + 2] = iconId;
		int textIndex = 2 * levelScore;
		levelNames[textIndex] = titleText;
		levelNames[textIndex + 1] = bodyText;
		levelScore++;
		levelTime++;
	}

}
