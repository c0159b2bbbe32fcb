/**
 * Keeps a table of 11-byte entries, each with a one-shot flag, plus sixteen level counters and two
 * ring buffers of (index, event) pairs. findUsable and findWhenValue check an entry's type, and
 * for compare entries its threshold, before activate flags it, adds its height to score and queues
 * event 0 in both buffers. setLevelValue and bump raise counters and queue event 1 changes, which
 * collect and takeTwo later read. Every change sets dirty, so applyDirty writes record 14 only
 * when needed. A pending id/value pair stamped with BattleScreen.animFrame drives timeBonus over a
 * 48-frame window.
 */
public final class Effects
{
	private static byte[] data = null;
	public static byte[] flags = null;
	private static int entryCount = 0;

	public static int score;

	private static int[][] queues;
	private static int[][] queueState;
	private static boolean dirty = false;

	public static int streak;

	public static int[] levels;
	private static int baseTime;
	private static int[] pending;
	public static int timeBonus;

	public static void load(byte[] source)
	{
		// The entry count is the sum of the first two bytes, and entries start at offset 2; for
		// example, bytes 3 and 4 give 7 entries and 77 copied bytes.
		entryCount = (source[0] & 255) + (source[1] & 255);
		data = new byte[11 * entryCount];
		flags = new byte[entryCount];

		queues = new int[2][];
		// Each slot pair holds an index then an event, so queue 0 fits 16 pairs and queue 1 fits
		// 30; queueState[q] is {write, read}, and equal positions mean empty.
		queues[0] = new int[32];
		queues[1] = new int[60];
		queueState = new int[2][2];

		System.arraycopy(source, 2, data, 0, 11 * entryCount);
		levels = new int[16];

		for (int i = 0; i < 16; ++i)
		{
			// Slot 14 is the only one where a lower value wins in setLevelValue, so it starts at
			// 32767 and any real value beats it.
			levels[i] = (isSpecial(i) ? 32767 : 0);
		}

		// Record 14 holds what applyDirty saved, so a fresh load reads it back when it exists.
		if (GameCanvas.hasRecord((byte)14))
		{
			GameCanvas.accessRecord(false, (byte)14);
		}

		dirty = false;
	}

	public static int getEntryCount()
	{
		return entryCount;
	}

	public static int findUsableWithFlag(RaceRider rider, int index, boolean apply)
	{
		// Only a rider whose state is 0 can trigger entries; any other state returns -1.
		return (rider.state != 0 ? -1 : findUsable(index, apply));
	}

	public static int findUsable(int index, boolean apply)
	{
		int result = -1;
		if (!(isValid(index)))
		{
			return -1;
		}
		else if (isFlagged(index))
		{
			// An entry already flagged reports 1 and is not activated again; with apply false an
			// unflagged usable entry returns -1.
			return 1;
		}
		else
		{
			int type = getType(index);
			// Type 1 entries are left to findWhenValue, which in turn rejects type 0.
			if (type == -1 || type == 1)
			{
				return -1;
			}
			else
			{
				if (apply)
				{
					result = activate(index);
				}
				return result;
			}
		}
	}

	public static int findWhenCompare(RaceRider rider, int toWhen, int value)
	{
		return (rider.state != 0 ? -1 : findWhenValue(toWhen, value));
	}

	public static int findWhenValue(int index, int value)
	{
		int result = -1;
		if (!isValid(index))
		{
			return -1;
		}
		else if (isFlagged(index))
		{
			return 1;
		}
		else
		{
			int type = getType(index);
			if (type == -1 || type == 0)
			{
				return -1;
			}
			else
			{
				int threshold = getValue(index);
				int operator = getOperator(index);
				boolean update = false;
				// operator: 0 ==, 1 <, 2 <=, 3 >, 4 >=
				if (operator == 0)
				{
					// The stored threshold is the left operand; for example operator 1 with
					// threshold 5 fires for value 6 but not for 5.
					update = threshold == value;
				}
				else if (operator == 1)
				{
					update = threshold < value;
				}
				else if (operator == 2)
				{
					update = threshold <= value;
				}
				else if (operator == 3)
				{
					update = threshold > value;
				}
				else if (operator == 4)
				{
					update = threshold >= value;
				}
				if (update)
				{
					result = activate(index);
				}
				return result;
			}
		}
	}

	private static int enqueue(int queue, int index, int event)
	{
		// A new change event for an index removes that index's older change event first, so each
		// index has at most one change queued, now at the tail.
		if (event == 1)
		{
			int i = findIndex(queue, 1, index);
			if (i != -1)
			{
				removeAt(queue, i);
			}
		}

		queues[queue][queueState[queue][0]] = index;
		queues[queue][queueState[queue][0] + 1] = event;
		// Advances the write position by one pair, wrapping modulo the buffer length, and returns
		// it.
		queueState[queue][0] = (queueState[queue][0] + 2) % queues[queue].length;
		return queueState[queue][0];
	}

	private static void removeAt(int queue, int index)
	{
		int[] entries = queues[queue];
		int end = queueState[queue][1];
		int size = queues[queue].length;
		// Closes the gap by shifting each older pair one slot toward the removed one, then moves
		// the read position forward; for example, with read 0 and pairs at 0, 2 and 4, removing 4
		// copies 2 to 4 and 0 to 2, and read becomes 2.
		while (index != end)
		{
			int from = (index - 2 < 0 ? size - 2 : index - 2);
			entries[index] = entries[from];
			entries[index + 1] = entries[from + 1];
			index = from;
		}
		queueState[queue][1] = (queueState[queue][1] + 2) % size;
	}

	public static int[] collect(int queue, int filter)
	{
		int count = 0;
		int end = queueState[queue][0];
		int begin = queueState[queue][1];
		int total = queues[queue].length;
		if (end == begin)
		{
			count = 0;
		}
		else if (filter == 2)
		{
			// Filter 2 counts every pair from the wrapped distance; with length 32, write 4 and
			// read 28 that is (4 + 32 - 28) / 2 = 4 pairs.
			count = (end > begin ? end - begin : end + total - begin) >> 1;
		}
		else
		{
			int current = begin;
			while (current != end)
			{
				if (queues[queue][current + 1] == filter)
				{
					++count;
				}
    
				current = (current + 2 >= total ? current + 2 - total : current + 2);
			}
		}
    
		if (count == 0)
		{
			return null;
		}
		else
		{
			end = queueState[queue][0];
			begin = queueState[queue][1];
			total = queues[queue].length;
			// A second pass fills a flat array of pairs in queue order; when nothing matches, null
			// is returned instead of an empty array.
			int[] pool = new int[count << 1];
			count = 0;
    
			while (begin != end)
			{
				if (queues[queue][begin + 1] == filter || filter == 2)
				{
					pool[count] = queues[queue][begin];
					pool[count + 1] = queues[queue][begin + 1];
					count += 2;
				}
    
				begin = (begin + 2 >= total ? begin + 2 - total : begin + 2);
			}
    
			return pool;
		}
	}

	private static int findIndex(int queue, int mode, int target)
	{
		int end = queueState[queue][0];
		int begin = queueState[queue][1];
		int total = queues[queue].length;
		if (end == begin)
		{
			return -1;
		}
		else if (mode == 2)
		{
			// Mode 2 matches any event, so it yields the oldest pair.
			return begin;
		}
		else
		{
			int current = begin;
			while (current != end)
			{
				if (queues[queue][current + 1] == mode)
				{
					// A target of -1 matches any index carrying the requested event.
					if (target == -1)
					{
						return current;
					}
    
					if (target != -1 && queues[queue][current] == target)
					{
						return current;
					}
				}
    
				current = (current + 2 >= total ? current + 2 - total : current + 2);
			}
    
			return -1;
		}
	}

	public static boolean isFree(int queue, int event)
	{
		// With event 2 this is true only when the queue is empty.
		int index = findIndex(queue, event, -1);
		return index == -1;
	}

	public static void reset()
	{
		for (int i = 0; i < 2; ++i)
		{
			// Resetting both positions empties the queues without clearing their arrays.
			queueState[i][0] = 0;
			queueState[i][1] = 0;
		}

		pending = null;
	}

	/**
	 * Only runs while BattleScreen.lesson is -1, outside a lesson. It writes to both queues so
	 * each reader drains its own copy. It returns the new write position of queue 0.
	 */
	private static int activate(int index)
	{
		int result = 0;
		if (!(isValid(index)) || BattleScreen.lesson != -1)
		{
			return -1;
		}
		else if (isFlagged(index))
		{
			return -2;
		}
		else
		{
			result = enqueue(0, index, 0);
			enqueue(1, index, 0);
			// Flagging here makes later activations return -2, so the height is added to score
			// only once.
			flags[index] = 1;
			score += getHeight(index);
			dirty = true;
			return result;
		}
	}

	public static int[] takeTwo(int offset, int limit)
	{
		// Pops the oldest pair of queue 0, whatever its event, as {index, event}, or null when the
		// queue is empty.
		if (isFree(0, 2))
		{
			return null;
		}
		else
		{
			int[] result = new int[2];
			int[] q = queues[0];
			int search = findIndex(0, 2, -1);
			result[0] = q[search];
			result[1] = q[search + 1];
			removeAt(0, search);
			return result;
		}
	}

	/**
	 * Saves record 14 only when something changed, then clears the dirty state.
	 */
	public static void applyDirty()
	{
		if (dirty)
		{
			GameCanvas.accessRecord(true, (byte)14);
		}
		dirty = false;
	}

	public static int getRank(int index)
	{
		int offset = 0;
		// Entry fields are big-endian unsigned 16-bit values: bytes 2-3 rank, 4-5 width, 6-7
		// height, 8-9 threshold, and byte 10 packs type in the high nibble and operator in the low
		// one.
		return !isValid(index) ? -1 : ((data[index * 11 + 2] & 255) << 8) + (data[index * 11 + 3] & 255);
	}

	public static int getWidth(int index)
	{
		int offset = 0;
		return !isValid(index) ? -1 : ((data[index * 11 + 4] & 255) << 8) + (data[index * 11 + 5] & 255);
	}

	public static int getHeight(int index)
	{
		int offset = 0;
		return !isValid(index) ? -1 : ((data[index * 11 + 6] & 255) << 8) + (data[index * 11 + 7] & 255);
	}

	private static int getOperator(int index)
	{
		return !isValid(index) ? -1 : data[index * 11 + 10] & 15;
	}

	private static int getValue(int index)
	{
		int offset = 0;
		return !isValid(index) ? -1 : ((data[index * 11 + 8] & 255) << 8) + (data[index * 11 + 9] & 255);
	}

	private static int getType(int index)
	{
		int offset = 0;
		// For example byte 10 of 0x13 gives type 1 and operator 3.
		return !isValid(index) ? -1 : (data[index * 11 + 10] & 240) >> 4;
	}

	public static boolean isFlagged(int index)
	{
		return flags[index] == 1;
	}

	private static boolean isValid(int index)
	{
		return index >= 0 && index < entryCount;
	}

	public static int getLevel()
	{
		if (score >= 6000)
		{
			return 5;
		}
		else if (score >= 4000)
		{
			return 4;
		}
		else if (score >= 3000)
		{
			return 3;
		}
		else if (score >= 2000)
		{
			return 2;
		}
		else if (score >= 1000)
		{
			return 1;
		}
		else
		{
			// Scores below 1000 give level 0, and only a negative score gives -1.
			return score >= 0 ? 0 : -1;
		}
	}

	private static boolean isSpecial(int id)
	{
		return id == 14;
	}

	public static boolean setLevelValue(int level, int value)
	{
		if (BattleScreen.lesson != -1)
		{
			return false;
		}
		else
		{
			int current = levels[level];
			boolean special = false;
			// With flagsArr[4] set, slot 4 compares and takes values in slot 15 units.
			if (level == 4 && GameCanvas.flagsArr[4] == 1)
			{
				current = levels[15];
				special = true;
			}
    
			boolean higher = isSpecial(level) ? value < current : value > current;
			if (higher)
			{
				// Slot 15 holds slot 4 scaled by 16/10. When flagsArr[4] is 1, the value is in
				// slot 15 units. For example, 100 stores 160 in slot 15, and 160 with the flag set
				// stores 100 in slot 4.
				if (level == 4)
				{
					levels[4] = (special ? value * 10 / 16 : value);
					levels[15] = (special ? value : (value << 4) / 10);
				}
				else
				{
					levels[level] = value;
				}
    
				// Slots 1, 3, 6 and 10 store a value of 1 silently, without a change event; bump
				// reaching a streak of 1 is such a case.
				if (value > 1 || level != 1 && level != 3 && level != 6 && level != 10)
				{
					notifyChange(level);
				}
    
				dirty = true;
			}
    
			return higher;
		}
	}

	public static int getSetting(int id)
	{
		if (id >= 0 && id < 16)
		{
			// Reads slot 15 under the same flag, so callers get the units setLevelValue expects.
			boolean quality = id == 4 && GameCanvas.flagsArr[4] == 1;
			return levels[(quality ? 15 : id)];
		}
		else
		{
			return -1;
		}
	}

	public static String getName(int id)
	{
		// Names come from string table 0, starting at entry 211 for slot 0.
		return id >= 0 && id < 16 ? GameCanvas.getStringAt(0, 211 + id) : null;
	}

	public static void bump(int level, int delta)
	{
		++levels[level];
		if (level == 0)
		{
			// A win extends a positive streak or restarts it at 1, and a loss via slot 2 extends a
			// negative one; slots 1 and 3 then keep the longest run of each, for example streak -2
			// then bump(0) gives 1.
			streak = streak >= 0 ? streak + 1 : 1;
			if (streak > 0)
			{
				setLevelValue(1, streak);
			}
		}
		else if (level == 2)
		{
			streak = streak <= 0 ? streak - 1 : -1;
			if (streak < 0)
			{
				setLevelValue(3, -streak);
			}
		}
    
		dirty = true;
		if (true)
		{
			notifyChange(level);
		}
	}

	private static int notifyChange(int index)
	{
		int offset = 0;
		// Change events go to both queues, like activations, so each reader drains its own copy.
		int result = enqueue(0, index, 1);
		enqueue(1, index, 1);
		return result;
	}

	public static boolean hasPending()
	{
		return pending != null;
	}

	public static void updateTimeBonus()
	{
		int delta = BattleScreen.animFrame - baseTime;
		if (delta <= 8)
		{
			// The bonus ramps from 0 to 100 over 8 frames, holds at 100 up to frame 40, then falls
			// to 0 by frame 48; for example delta 4 and delta 44 both give 50.
			timeBonus = delta * 100 / 8;
		}
		else if (delta <= 40)
		{
			timeBonus = 100;
		}
		else
		{
			timeBonus = (48 - delta) * 100 / 8;
		}
    
		if (timeBonus < 0)
		{
			timeBonus = 0;
		}
	}

	public static int[] getPending()
	{
		return pending;
	}

	public static void setPending(int id, int value)
	{
		// Restamping baseTime restarts the 48-frame window that isExpired and updateTimeBonus
		// measure.
		baseTime = BattleScreen.animFrame;
		pending = new int[2];
		pending[0] = id;
		pending[1] = value;
		timeBonus = 0;
	}

	public static boolean isExpired()
	{
		return BattleScreen.animFrame - baseTime >= 48;
	}

	public static void clearPending()
	{
		pending = null;
	}
}
