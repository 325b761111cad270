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

	private static int initialLevel = 3;
	private static int[] spriteOffsets;
	private static int[] spriteWidths;
	private static int[] spriteHeights;
	private static int[] spriteFrames;
	private static int[] spriteFlags;
	private static boolean paused;
	private static boolean initialized = false;
	private static int frameCounter = 0;
	private static int frameDelta = 0;
	private static int screenWidth;
	private static int screenHeight;
	private static int centerX;
	private static int centerY;
	static int gameState;
	private static int previousState;
	private static byte[] resourceData;
	static int raceMode;
	static int[] settings;
	private static int keyState;
	private static boolean isOnCreditCutscene;
	private static boolean isPrologAsStart = true;
	static boolean isInappRemoveAdsCutScene;
	static int currentChapterCounter;
	private static boolean isPrologAsStartCompleted = false;
	static int viewX;
	static int viewY;
	private static short[][] trackSegments;
	static int selectedTrack;
	static byte soundVolume;
	private static short[][] trackPoints;
	private static int raceType;
	private static int raceSetting;
	private static int raceTrackId;
	/**
	 * Scratch buffer shared by formatThousands and formatDate; each call clears it first, so a
	 * caller must read the result before formatting anything else.
	 */
	private static StringBuffer textBuffer = new StringBuffer();
	private static GameFont[] fonts = GameCanvas.fontList;
	private static RecordStore recordStore;
	private static int unusedUpgrade7;
	private static int unusedUpgrade8;
	private static int unusedUpgrade9;
	private static int unusedUpgrade10;
	private static int unusedUpgrade11;
	private static int itemSlotB;
	private static int currentChapterIndex;
	private static int[] itemData_1;
	private static int[] eventData;
	private static int[] trackInfo;
	private static int unusedUpgrade5;
	private static int unusedUpgrade6;
	private static int unusedUpgrade12;
	private static int unusedUpgrade13;
	private static int unusedUpgrade14;
	private static int unusedUpgrade15;
	private static String playerName;
	private static int levelSubType;
	private static int levelType;
	private static int nParamLevelType;
	private static int currentMoney;
	private static int newsNUM;
	private static int newsState;
	private static int newsVar_3;
	private static int newsVar_2;
	private static int newsVariable;
	private static int itemToolNum;
	private static int itemPaintNum;
	private static int newsType;
	private static boolean isPrologStartMenu;
	private static int stage;
	private static boolean newsActive;
	private static int[] itemLaneData;
	private static boolean bMachineUpgraded;
	private static boolean bPaintUpgraded;
	private static boolean bonusUnlocked;
	private static boolean showNewsPopup;
	/**
	 * Per-button state: pressButton sets 1 while a button is held and 2 once it is released or its
	 * time runs out.
	 */
	private static int[] buttonStates;
	/**
	 * Adds up frameDelta since the current press began; updateButtonPress releases the button once
	 * this reaches 120.
	 */
	private static long pressTimer;
	private static int pressedButton;
	private static int messageState;
	private static int messageProgress;
	private static String messageText;
	private static int pendingMessages;
	private static int messageCount;
	/**
	 * Four ints per queued message (popup flag, 0, icon id, -1). Its 20 ints match the 10 strings
	 * in messageTexts, so both hold five messages.
	 */
	private static int[] messageParams;
	private static String[] messageTexts;
	private static int itemLaneCounter;
	private static int itemLanePosition;
	private static boolean nUnlTeam;
	private static int[] itemGarbage;
	private static int itemSlotA;
	private static int[] statSlotOrder;
	private static int itemTier;
	private static int[][] itemClassData;
	private static int eventGroup;
	private static int eventIndex;
	private static int nCurrentInappID;
	private static boolean isRconEncrypt;
	private static int[] itemRanksChapter;

	// Writes the career into a 157 byte record
	private static void saveItemListData()
	{
		// Header bytes 0-2, 4-5 and 79-83 are always written. The body goes in only for a started
		// career, and any byte not written stays zero.
		byte[] obj = new byte[157];
		
		obj[0] = (byte) currentChapterIndex;
		obj[1] = (byte) currentChapterCounter;
		obj[2] = (byte) (isPrologAsStart ? 1 : 0);
		obj[81] = (byte) (isOnCreditCutscene ? 1 : 0);
		obj[82] = (byte) (isInappRemoveAdsCutScene ? 1 : 0);
		obj[83] = (byte) nCurrentInappID;
		obj[4] = (byte) itemToolNum;
		obj[5] = (byte) itemPaintNum;
		obj[79] = (byte) (bMachineUpgraded ? 1 : 0);
		obj[80] = (byte) (bPaintUpgraded ? 1 : 0);
		
		// The loader reads the body only on this same test (itemPaintNum non-zero), so a career
		// that has not started saves and loads as header only.
		if (itemPaintNum != 0)
		{
			writeIntLittleEndian(obj, 6, unusedUpgrade5);
			writeIntLittleEndian(obj, 7, unusedUpgrade6);
			writeIntLittleEndian(obj, 15, unusedUpgrade7);
			writeIntLittleEndian(obj, 19, unusedUpgrade8);
			writeIntLittleEndian(obj, 23, unusedUpgrade9);
			writeIntLittleEndian(obj, 27, unusedUpgrade10);
			writeIntLittleEndian(obj, 31, unusedUpgrade11);
			writeIntLittleEndian(obj, 35, unusedUpgrade12);
			writeIntLittleEndian(obj, 39, unusedUpgrade13);
			writeIntLittleEndian(obj, 43, unusedUpgrade14);
			writeIntLittleEndian(obj, 47, unusedUpgrade15);
			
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
			
			obj[60] = (byte) levelSubType;
			obj[61] = (byte) levelType;
			obj[62] = (byte) nParamLevelType;
			// Money is stored as four little-endian bytes at offsets 63 to 66, which is why the
			// next single byte is at 67.
			writeIntLittleEndian(obj, 63, currentMoney);
			obj[67] = (byte) newsNUM;
			obj[68] = (byte) newsState;
			obj[69] = (byte) newsVar_3;
			obj[70] = (byte) newsVar_2;
			writeIntLittleEndian(obj, 71, newsVariable);
			obj[75] = (byte) newsType;
			obj[76] = (byte) (isPrologStartMenu ? 1 : 0);
			obj[77] = (byte) stage;
			obj[78] = (byte) (newsActive ? 1 : 0);
			obj[3] = (byte) (isPrologAsStartCompleted ? 1 : 0);
			obj[85] = (byte) (nUnlTeam ? 1 : 0);
			obj[86] = (byte) (isRconEncrypt ? 1 : 0);
			
			if (itemGarbage != null)
			{
				for (int i = 0; i < 5; i++)
				{
					obj[i + 87] = (byte) itemGarbage[i];
				}
			}
			
			obj[92] = (byte) itemSlotA;
			obj[93] = (byte) itemSlotB;
			
			// Allocated on demand so the loop below writes zeros instead of failing when no ranks
			// exist yet.
			if (itemRanksChapter == null)
			{
				itemRanksChapter = new int[12];
			}
			
			for (int i = 0; i < 12; i++)
			{
				// Each rank takes four bytes: rank 0 is at 94 and rank 11 at 138 to 141, just
				// before the class grid starts at 142.
				writeIntLittleEndian(obj, 94 + (i << 2), itemRanksChapter[i]);
			}
			
			if (itemClassData != null)
			{
				for (int i = 0; i < 5; i++)
				{
					for (int j = 0; j < 3; j++)
					{
						// The 5x3 grid is stored row by row from 142, so entry [4][2] lands at 142
						// + 14 = 156, the last byte of the record.
						obj[142 + (i * 3 + j)] = (byte) itemClassData[i][j];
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
		if (itemClassData == null)
		{
			itemClassData = new int[5][3];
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
						itemLevelTable[grid + statSlotOrder[slot]] -= grade;
					}
					rank--;
				}
			}
		}
		
		itemTier = -1;
		for (int p = 0; p < 5; p++)
		{
			for (int q = 0; q < 3; q++)
			{
				itemClassData[p][q] = 0;
			}
			applyStatToChapter(p, 2, itemGarbage[p]);
		}
		
		bPaintUpgraded = false;
		bonusUnlocked = false;
		isPrologAsStart = true;
		isPrologAsStartCompleted = false;
		playerName = "";
		currentMoney = 0;
		itemLaneCounter = 0;
		itemLanePosition = 0;
		settings[9] = 0;
		isRconEncrypt = false;
		unusedUpgrade7 = 0;
		unusedUpgrade8 = 0;
		unusedUpgrade9 = 0;
		unusedUpgrade10 = 0;
		unusedUpgrade11 = 0;
		unusedUpgrade12 = 0;
		unusedUpgrade13 = 0;
		unusedUpgrade15 = 0;
		setOption(0, true);
		unusedUpgrade5 = 1;
		itemSlotB = 1;
		itemToolNum = 0;
		itemPaintNum = 0;
		isRconEncrypt = false;
		for (int r = 0; r < 12; r++)
		{
			itemRanksChapter[r] = 0;
		}
		itemSlotA = 0;
		eventGroup = 0;
		eventIndex = 0;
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
		currentMoney = 0;
		newsNUM = 0;
		newsState = 0;
		newsVar_3 = 0;
		// newsVar_3 and newsVar_2 are a zero-based day and month, shown as +1 by formatDate below,
		// and newsVariable is passed in the year position.
		newsVar_2 = 7;
		newsType = 0;
		newsVariable = 8;
		itemToolNum = 0;
		itemPaintNum = 0;
		isPrologStartMenu = true;
		unusedUpgrade5 = 0;
		unusedUpgrade6 = 0;
		unusedUpgrade12 = 0;
		unusedUpgrade13 = 0;
		unusedUpgrade14 = 0;
		unusedUpgrade15 = 0;
		try
		{
			byte[] data = loadRecordData_DEF("GT_Racing_2");
			if (data == null)
			{
				// First run: set up empty tables, apply the class-2 stat for each item, then save
				// so the next load finds a record.
				itemGarbage = new int[5];
				buildActiveItemList();
				itemClassData = new int[5][3];
				for (int i = 0; i < 5; i++)
				{
					for (int j = 0; j < 3; j++)
					{
						itemClassData[i][j] = 0;
					}
					applyStatToChapter(i, 2, itemGarbage[i]);
				}
				itemRanksChapter = new int[12];
				for (int i = 0; i < 12; i++)
				{
					itemRanksChapter[i] = 0;
				}
				saveItemListData();
			} else
			{
				currentChapterIndex = data[0];
				currentChapterCounter = data[1];
				isPrologAsStart = data[2] == 1;
				isPrologAsStartCompleted = data[3] == 1;
				itemToolNum = data[4];
				itemPaintNum = data[5];
				bMachineUpgraded = data[79] == 1;
				bPaintUpgraded = data[80] == 1;
				if (itemPaintNum != 0)
				{
					unusedUpgrade5 = readIntLe(data, 6);
					unusedUpgrade6 = readIntLe(data, 7);
					unusedUpgrade7 = readIntLe(data, 15);
					unusedUpgrade8 = readIntLe(data, 19);
					unusedUpgrade9 = readIntLe(data, 23);
					unusedUpgrade10 = readIntLe(data, 27);
					unusedUpgrade11 = readIntLe(data, 31);
					unusedUpgrade12 = readIntLe(data, 35);
					unusedUpgrade13 = readIntLe(data, 39);
					unusedUpgrade14 = readIntLe(data, 43);
					unusedUpgrade15 = readIntLe(data, 47);
					playerName = new String();
					// The name length comes from byte 48, so the new String has exactly the bytes
					// that were saved.
					byte[] nameBuf = new byte[data[48]];
					byte[] dstBuf = nameBuf;
					copyArray(data, 52, dstBuf, 0, dstBuf.length);
					playerName = new String(nameBuf);
					levelSubType = data[60];
					levelType = data[61];
					nParamLevelType = data[62];
					currentMoney = readIntLe(data, 63);
					newsNUM = data[67];
					newsState = data[68];
					newsVar_3 = data[69];
					newsVar_2 = data[70];
					newsVariable = readIntLe(data, 71);
					newsType = data[75];
					isPrologStartMenu = data[76] == 1;
					stage = data[77];
					newsActive = data[78] == 1;
					isOnCreditCutscene = data[81] == 1;
					isInappRemoveAdsCutScene = data[82] == 1;
					nCurrentInappID = data[83];
					nUnlTeam = data[85] == 1;
					isRconEncrypt = data[86] == 1;
					itemGarbage = new int[5];
					itemClassData = new int[5][3];
					for (int i = 0; i < 5; i++)
					{
						itemGarbage[i] = data[i + 87];
						for (int j = 0; j < 3; j++)
						{
							itemClassData[i][j] = data[142 + i * 3 + j];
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
					itemSlotA = data[92];
					itemSlotB = data[93];
					itemRanksChapter = new int[12];
					for (int i = 0; i < 12; i++)
					{
						itemRanksChapter[i] = readIntLe(data, 94 + (i << 2));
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
		formatDate(newsVar_3 + 1, newsVar_2 + 1, newsVariable);
		stage = -1;
		buildItemLaneData();
	}

	private static int getTrackNameId(int track)
	{
		// trackInfo holds two ints per track, and the second is the text ID; track 3 reads index
		// 7.
		return trackInfo[(track << 1) + 1];
	}

	private static boolean buildNewsMessage()
	{
		stage = -1;
		// Only stages after 2 use the monthly lane table; earlier stages build their message from
		// an eventData row.
		if (itemPaintNum > 2)
		{
			// Two lane ints per day, so day index 5 reads entries 10 and 11.
			int dayIndex = newsVar_3 << 1;
			int laneType = itemLaneData[dayIndex];
			int laneOffset = itemLaneData[dayIndex + 1];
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
				if (newsNUM >= requiredLevel && eligible)
				{
					itemPaintNum = 7;
					String eventName = TextStore.getText(getEventNameId(eventId));
					String[] args = {playerName, eventName};
					formatMessage(TextStore.getText(0), args);
					stage = 0;
				} else
				{
					itemPaintNum = 8;
					String eventName = TextStore.getText(getEventNameId(eventId));
					String[] args = {playerName, eventName};
					formatMessage(TextStore.getText(0), args);
					stage = 0;
				}
				return true;
			}
			case 1:
			{
				itemPaintNum = 5;
				formatMessage(TextStore.getText(0), new String[]{playerName});
				stage = 0;
				return true;
			}
			case 2:
				itemPaintNum = 6;
				stage = 0;
				return true;
			default:
				// Returns false for any lane type other than 0 to 2, which is the signal
				// processRaceResult loops on.
				return false;
			}
		}
		// eventData rows are seven ints long; itemPaintNum 2 reads row 0 and its track ID at index
		// 2.
		int eventOffset = (itemPaintNum - 2) * 7;
		int trackNameId = getTrackNameId(eventData[eventOffset + 2]);
		String[] args = {playerName, TextStore.getText(trackNameId)};
		formatMessage(TextStore.getText(0), args);
		stage = 0;
		return true;
	}

	private static void addResultMessage(int kind, int position, int track, boolean won)
	{
		// Kinds 3 and 4 queue text 341, and only on a win. Kind 5 queues the track name itself,
		// kind 6 uses the track name as the body, and any other kind queues nothing.
		String body = TextStore.getText(341);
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
			String trackName = TextStore.getText(getTrackNameId(track));
			String title;
			if (won && (position != 0 || track != 0))
			{
				title = TextStore.getText(0);
			} else
			{
				title = TextStore.getText(0);
			}
			queueMessage(-1, title, trackName, won);
			return;
		}
		case 6:
			body = TextStore.getText(getTrackNameId(track));
			break;
		default:
			return;
		}
		queueMessage(-1, TextStore.getText(0), body, won);
	}

	private static void buildItemLaneData()
	{
		int counter;
		int subCode;
		// Days in the month from the zero-based month: index 1 gives 28, indexes 3, 5, 8 and 10
		// give 30, and the rest give 31.
		if (newsVar_2 != 1)
		{
			if (newsVar_2 == 3 || newsVar_2 == 5 || newsVar_2 == 8 || newsVar_2 == 10)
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
		itemLaneData = new int[counter << 1];
		// License and tutorial rows are seven ints long and start at 21 + newsType * 70. With
		// newsType 1 the base is 91: the second license is at 98 and the first tutorial at 126.
		int unlockedSlots = 21 + newsType * 70;
		int licenseCount = 0;
		int tutorialCount = 0;
		int entryIndex = 0;
		int index = 0;
		while (index < itemLaneData.length)
		{
			int templateEntryId = itemData_1[entryIndex++];
			subCode = 3;
			int offset = 0;
			// Template IDs 0 to 5 point to nine-int newsData rows, for example ID 2 to offset 18.
			// IDs 7 and 8 count only while newsType is below 2, and everything else becomes type 3
			// with offset 0.
			if (templateEntryId >= 0 && templateEntryId <= 5)
			{
				subCode = 0;
				offset = templateEntryId * 9;
			} else if (newsType < 2)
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
			itemLaneData[index] = subCode;
			itemLaneData[index + 1] = offset;
			index += 2;
		}
	}

	private static void setPlayerSelected(int bit)
	{
		// Each of these bit-mask setters saves the career as soon as the bit is set, so only bits
		// 0 to 31 are meaningful.
		unusedUpgrade5 |= 1 << bit;
		saveItemListData();
	}

	private static boolean isPlayerSelected(int bit)
	{
		if ((unusedUpgrade5 & 1 << bit) != 0)
		{
			return true;
		}
		return false;
	}

	private static void setUnlockFlag(int bit)
	{
		unusedUpgrade12 |= 1 << bit;
		saveItemListData();
	}

	private static void setRankMask(int bit)
	{
		unusedUpgrade14 |= 1 << bit;
		saveItemListData();
	}

	private static boolean hasRankMask(int bit)
	{
		if ((unusedUpgrade14 & 1 << bit) != 0)
		{
			return true;
		}
		return false;
	}

	private static void setMoney(int money)
	{
		currentMoney = money;
		// Caps money at seven digits: 9999500 plus 800 is stored as 9999999.
		if (money >= 10000000)
		{
			currentMoney = 9999999;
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
		if (itemPaintNum > 2)
		{
			setMoney(currentMoney + reward);
			// newsNUM gains 2 only while it is below 50, capped at 50, and one more on a win,
			// capped at 100. For example, 49 goes to 51, is cut to 50, and a win brings it to 51.
			if (newsNUM < 50 && (newsNUM += 2) > 50)
			{
				newsNUM = 50;
			}
			if (won && ++newsNUM > 100)
			{
				newsNUM = 100;
			}
			if (newsNUM > 20 && !hasRankMask(0))
			{
				setRankMask(0);
			}
			if (newsNUM > 50 && !hasRankMask(1))
			{
				setRankMask(1);
			}
		}
		if (won)
		{
			switch (itemPaintNum)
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
		itemToolNum = itemPaintNum;
		// This test holds only for stage 2, so a win there moves the career on to stage 3.
		if (itemPaintNum >= 2 && itemPaintNum <= 2 && won)
		{
			itemPaintNum++;
		}
		isPrologStartMenu = won;
		saveItemListData();
	}

	private static void processRaceResult(boolean won)
	{
		// Clears the message queue, so the next queueMessage allocates fresh arrays.
		messageParams = null;
		messageTexts = null;
		messageCount = 0;
		pendingMessages = 0;
		int dayIndex = newsVar_3 << 1;
		int laneOffset = itemLaneData[dayIndex + 1];
		int track = eventData[laneOffset + 2];
		switch (itemPaintNum)
		{
		// Stage 3 sets flags 3 and 7, then falls through into the stage 4 handling.
		case 3:
			setUnlockFlag(3);
			setUnlockFlag(7);
		case 4:
		{
			if (itemToolNum > 1)
			{
				addResultMessage(itemPaintNum - 1, 0, track, won);
			}
			buildNewsMessage();
			break;
		}
		default:
		{
			int previous = itemToolNum;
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
			for (int i = 0; i < itemLaneData.length && i <= newsVar_3 << 1; i += 2)
			{
				if (itemLaneData[i] == wanted)
				{
					count++;
				}
			}
			addResultMessage(itemToolNum, count - 1, track, won);
			do
			{
				formatDate(newsVar_3 + 1, newsVar_2 + 1, newsVariable);
			} while (!buildNewsMessage());
			break;
		}
		}
		saveItemListData();
	}

	private static void loadSelectedEvent()
	{
		// Event rows are seven ints long, three per group; group 1, index 2 starts at offset 35.
		int offset = 7 * (3 * eventGroup + eventIndex);
		raceType = eventData[offset + 1];
		raceTrackId = eventData[offset + 2];
		raceSetting = eventData[offset + 5];
		// Maps the event's type to a race mode: type 4 to mode 4, type 5 to mode 2, type 1 to mode
		// 1, and any other type to mode 0.
		if (raceType == 4)
		{
			raceMode = 4;
		} else if (raceType == 5)
		{
			raceMode = 2;
		} else if (raceType == 1)
		{
			raceMode = 1;
		} else
		{
			raceMode = 0;
		}
		startEvent();
	}

	private static boolean updateButtonPress()
	{
		if (pressedButton != -1)
		{
			// Returns true while a press is still pending; once 120 units of frameDelta have added
			// up, the button is marked released.
			if ((pressTimer += (long) frameDelta) >= 120L)
			{
				buttonStates[pressedButton] = 2;
				pressedButton = -1;
			}
			return true;
		}
		return false;
	}

	private static void pressButton(int button)
	{
		// Pressing the button already held does not restart its timer. Switching buttons releases
		// the old one at once.
		if (button != pressedButton)
		{
			if (pressedButton != -1)
			{
				buttonStates[pressedButton] = 2;
			}
			pressedButton = button;
			buttonStates[pressedButton] = 1;
			pressTimer = 0L;
		}
	}

	private static void setMessageText(String text)
	{
		// Only the last assignments last: the state ends at 2 and the progress at 0, with the text
		// wrapped by font 0 to width 102.
		messageState = 1;
		messageProgress = 50;
		messageText = null;
		messageProgress = 0;
		messageState = 2;
		messageText = fonts[0].wrapText(text, 102);
	}

	private static void queueMessage(int kind, String title, String body, boolean won)
	{
		// A win gets icon ID 339; otherwise -1 marks no icon.
		int iconId = won ? 339 : -1;
		String bodyText = body;
		String titleText = title;
		if (messageParams == null)
		{
			messageParams = new int[20];
			messageTexts = new String[10];
		}
		int paramIndex = 4 * messageCount;
		// The popup flag is 1 only when showNewsPopup and newsActive are both set. With the popup
		// off, newsActive is also cleared.
		if (showNewsPopup && newsActive)
		{
			messageParams[paramIndex] = 1;
		} else
		{
			messageParams[paramIndex] = 0;
		}
		if (!showNewsPopup)
		{
			newsActive = false;
		}
		messageParams[paramIndex + 1] = 0;
		messageParams[paramIndex + 3] = -1;
		messageParams[paramIndex + 2] = iconId;
		int textIndex = 2 * messageCount;
		messageTexts[textIndex] = titleText;
		messageTexts[textIndex + 1] = bodyText;
		messageCount++;
		pendingMessages++;
	}

}
