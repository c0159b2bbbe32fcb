/*
 * Runs the game's canvas: a thread repaints about every 110 ms and each paint drives the current
 * state from the top of a state stack, then draws and clears the per-frame key flags. It also
 * holds shared helpers used elsewhere: a 15-slot object pool with free and locked marks,
 * fixed-point sine, cosine and square root, little-endian byte readers, and converters between
 * int, short and byte arrays of up to four dimensions. Resource packs are opened with openPack and
 * then read with readPackEntry, either from memory or forward-only from an open stream. Hiding
 * pauses the loop and shifts startTime on return, so time spent hidden is not counted.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable
{
    private static int[] widthTable = { 50, 30, 30, 63, 50 };
    private static int[] heightTable = { 54, 45, 15, 15, 55 };
    private static int[] positionTable = { 319, 328 };
    static byte[] byteBuffer;
    static String[] textTable = null;
    static byte[][] byteArrays;
    static byte[][] auxByteArrays;
    static byte[] flagTable;
    static boolean initFlag;
    private static byte[] orderTable = { 2, 6, 3, 5, 4 };
    static Graphics graphics;
    static int sharedValue;
    static int[] sharedValues;
    private static Panel leftPanel;
    public static boolean running;
    private static boolean painting;
    public static long startTime;
    private static long hideTimeMillis;
    /**
     * Fifteen slots, read and written in step with poolState; an object is found by reference, not
     * by equals.
     */
    private static Object[] objectPool;
    // pool slot states: 0 empty, -1 free for reuse, 1 locked
    private static byte[] poolState;
    private static final Random random;
    private static int previousState;
    static int frameCount;
    private static boolean paused;
    private static int packEntryCount;
    /**
     * Index of the first entry still unread in a streamed pack; streamed reads can only move it
     * forward.
     */
    private static int nextPackEntry;
    /**
     * One offset per pack entry; entry i spans offsets[i] to offsets[i + 1], so the last offset
     * only marks an end and packEntryCount - 1 entries can be read.
     */
    private static int[] packOffsets;
    /**
     * Non-null only for a preloaded pack; readPackEntry uses it to tell the two modes apart.
     */
    private static byte[][] packData;
    private static InputStream dataStream;
    /**
     * Only the element at stateIndex is read here; paint, hideNotify and showNotify all act on
     * that top state.
     */
    private static int[] stateStack;
    private static int stateIndex;
    /**
     * keysPressed, keysReleased and keyEvents last one frame, because paint clears them after
     * drawing; keysHeld loses the released bits at the same point.
     */
    static int keysPressed;
    static int keysHeld;
    private static int keysReleased;
    static int keyEvents;
    private static int tickCount;
    private static int tickTotal;
    private static int currentState;
    private static boolean needsRedraw;

    // Reads a packed array of the given depth from the header/data tables and converts it to the output type
    private static Object readArray(int depth, int offset, int typeOffset, int outputType, byte header[], byte data[])
    {
        int count;
        // A one-dimensional array takes its length straight from the entry's count byte.
        if(depth == 1)
        {
            count = header[offset + 1 + 4];
        } else
        {
            byte bytes[] = header;
            int shift = depth - 1;
            int pos = offset;
            int last = 0;
            // For depth d, the key's low d-1 bytes are masked off, so every entry of this
            // sub-array shares the remaining prefix.
            int maskedPrefix = (readInt(bytes, pos + 1) >>> (shift << 3)) << (shift << 3);
            byte tag = bytes[pos];
            int value;
            // Scans forward while both the tag and the key prefix match, keeping the index byte of
            // the last match; with depth 2 and keys 0x0100, 0x0101, 0x0102 the last low byte is 2,
            // so count becomes 3.
            for(int n = 0; pos + (n << 3) < bytes.length && tag == bytes[pos + (n << 3)]
                    && ((value = readInt(bytes, pos + 1 + (n << 3))) >>> (shift << 3)) << (shift << 3) == maskedPrefix; n++)
            {
                last = value >>> (shift - 1 << 3) & 0xff;
            }
            count = last + 1;
        }
        int size = count;
        Object result = null;
        switch(depth)
        {
        case 1:
            {
                int values[] = new int[size];
                short dataOffset = readShort(header, offset + 1 + 4 + 1);
                for(int i = 0; i < size; i++)
                {
                    // Width code 0 reads signed bytes, 1 reads little-endian shorts at 2-byte
                    // steps and 2 reads ints at 4-byte steps; any other code leaves zeros.
                    switch(header[typeOffset])
                    {
                    case 0:
                        values[i] = data[dataOffset + i];
                        break;

                    case 1:
                        values[i] = readShort(data, dataOffset + (i << 1));
                        break;

                    case 2:
                        values[i] = readInt(data, dataOffset + (i << 2));
                        break;

                    default:
                        break;
                    }
                }
                result = values;
                break;
            }

        case 2:
            {
                int values[][] = new int[size][];
                for(int i = 0; i < size; i++)
                {
                    // Each row is the next 8-byte header entry. Inner calls ask for type 2, so
                    // they stay int arrays and narrowing is done once, at the top-level return.
                    values[i] = (int[])readArray(1, offset + i * 8, typeOffset, 2, header, data);
                }
                result = values;
                break;
            }

        case 3:
            {
                int values[][][] = new int[size][][];
                int entry = 0;
                for(int i = 0; i < size; i++)
                {
                    values[i] = (int[][])readArray(2, offset + entry * 8, typeOffset, 2, header, data);
                    // The entries used by a sub-array vary, so the cursor moves on by
                    // countSubEntries' result, not by one.
                    entry += countSubEntries(offset + entry * 8, 1, header);
                }
                result = values;
                break;
            }

        case 4:
            {
                int values[][][][] = new int[size][][][];
                int entry = 0;
                for(int i = 0; i < size; i++)
                {
                    values[i] = (int[][][])readArray(3, offset + entry * 8, typeOffset, 2, header, data);
                    entry += countSubEntries(offset + entry * 8, 2, header);
                }
                result = values;
                break;
            }

        default:
            break;
        }
        // The tree is built as int arrays and only narrowed here, to the byte, short or int form
        // the caller chose.
        return convertArray(result, outputType);
    }

    /**
     * Concatenates every leaf row depth-first into one int array; since concat treats null as
     * empty, an array with no rows gives null, not an empty array.
     */
    private static int[] flatten(Object array)
    {
        int[] values = null;
        switch(getArrayDepth(array))
        {
        case 1:
            values = (int[])array;
            break;

        case 2:
            {
                int parts[][] = (int[][])array;
                for(int i = 0; i < parts.length; i++)
                {
                    values = concat(values, flatten((Object)parts[i]));
                }
                break;
            }

        case 3:
            {
                int parts[][][] = (int[][][])array;
                for(int i = 0; i < parts.length; i++)
                {
                    values = concat(values, flatten((Object)parts[i]));
                }
                break;
            }

        case 4:
            {
                int parts[][][][] = (int[][][][])array;
                for(int i = 0; i < parts.length; i++)
                {
                    values = concat(values, flatten((Object)parts[i]));
                }
                break;
            }

        default:
            break;
        }
        return values;
    }

    // outputType: 0 = byte arrays, 1 = short arrays, 2 = keep int arrays
    private static Object convertArray(Object array, int outputType)
    {
        // Depth decides which cast is used; the same outputType is passed down, so every level
        // narrows the same way.
        int depth = getArrayDepth(array);
        Object result = null;
        switch(outputType)
        {
        case 0:
            switch(depth)
            {
            case 1:
                {
                    int values[] = (int[])array;
                    byte bytes[] = new byte[values.length];
                    // Narrowing is done by copyArray's element-wise cast, so only the low 8 bits
                    // are kept; 300 becomes 44.
                    copyArray(values, 0, bytes, 0, values.length);
                    result = bytes;
                    break;
                }

            case 2:
                {
                    int values[][] = (int[][])array;
                    byte bytes[][] = new byte[values.length][];
                    for(int i = 0; i < values.length; i++)
                    {
                        bytes[i] = (byte[])convertArray((Object)values[i], outputType);
                    }
                    result = bytes;
                    break;
                }

            case 3:
                {
                    int values[][][] = (int[][][])array;
                    byte bytes[][][] = new byte[values.length][][];
                    for(int i = 0; i < values.length; i++)
                    {
                        bytes[i] = (byte[][])convertArray(values[i], outputType);
                    }
                    result = bytes;
                    break;
                }

            case 4:
                {
                    int values[][][][] = (int[][][][])array;
                    byte bytes[][][][] = new byte[values.length][][][];
                    for(int i = 0; i < values.length; i++)
                    {
                        bytes[i] = (byte[][][])convertArray(values[i], outputType);
                    }
                    result = bytes;
                    break;
                }

            default:
                break;
            }
            break;

        case 1:
            switch(depth)
            {
            case 1:
                {
                    int values[] = (int[])array;
                    short shorts[] = new short[values.length];
                    copyArray(values, 0, shorts, 0, values.length);
                    result = shorts;
                    break;
                }

            case 2:
                {
                    int values[][] = (int[][])array;
                    short shorts[][] = new short[values.length][];
                    for(int i = 0; i < values.length; i++)
                    {
                        shorts[i] = (short[])convertArray((Object)values[i], outputType);
                    }
                    result = shorts;
                    break;
                }

            case 3:
                {
                    int values[][][] = (int[][][])array;
                    short shorts[][][] = new short[values.length][][];
                    for(int i = 0; i < values.length; i++)
                    {
                        shorts[i] = (short[][])convertArray(values[i], outputType);
                    }
                    result = shorts;
                    break;
                }

            case 4:
                {
                    int values[][][][] = (int[][][][])array;
                    short shorts[][][][] = new short[values.length][][][];
                    for(int i = 0; i < values.length; i++)
                    {
                        shorts[i] = (short[][][])convertArray(values[i], outputType);
                    }
                    result = shorts;
                    break;
                }

            default:
                break;
            }
            break;

        case 2:
            // Type 2 returns the input as it is, not a copy; an unknown type returns null.
            result = array;
            break;

        default:
            break;
        }
        return result;
    }

    // Number of array dimensions, counted from the class name
    private static int getArrayDepth(Object array)
    {
        Class arrayClass;
        // A null array gives an empty name and so depth 0.
        String name = (arrayClass = array == null ? null : array.getClass()) == null ? "" : arrayClass.getName();
        int depth = 0;
        for(int i = 0; i < name.length(); i++)
        {
            // Array class names start with one '[' per dimension: "[[I" gives 2.
            if(name.charAt(i) == '[')
            {
                depth++;
            }
        }
        return depth;
    }

    // 0 = byte, 1 = short, 2 = int, 3 = other, -1 = not an array
    private static int getElementType(Object array)
    {
        Class arrayClass;
        String name = (arrayClass = array == null ? null : array.getClass()) == null ? "" : arrayClass.getName();
        if(!arrayClass.isArray())
        {
            return -1;
        }
        // The last letter of the class name gives the primitive type, as in "[S" for short[];
        // object arrays end with ';' and fall to 3.
        switch(name.charAt(name.length() - 1))
        {
        case 'B':
            return 0;

        case 'I':
            return 2;

        case 'S':
            return 1;

        default:
            return 3;
        }
    }

    /**
     * A null argument counts as empty, so a result is always returned, possibly of length 0.
     */
    private static int[] concat(int first[], int second[])
    {
        int firstLength = 0;
        int secondLength = 0;
        if(first != null)
        {
            firstLength = first.length;
        }
        if(second != null)
        {
            secondLength = second.length;
        }
        int result[] = new int[firstLength + secondLength];
        if(first != null)
        {
            copyArray(first, 0, result, 0, firstLength);
        }
        if(second != null)
        {
            copyArray(second, 0, result, firstLength, secondLength);
        }
        return result;
    }

    private static void copyArray(Object src, int srcPos, Object dest, int destPos, int length)
    {
        // Copying an array onto itself, copying from null, and zero-length copies are ignored.
        if(src != dest && src != null && length != 0)
        {
            int srcDepth = getArrayDepth(src);
            int destDepth = getArrayDepth(dest);
            int srcType = getElementType(src);
            int destType = getElementType(dest);
            if(srcDepth == destDepth)
            {
                if(destType == srcType)
                {
                    // Matching depth and element type use System.arraycopy, which reads from the
                    // start of src.
                    System.arraycopy(src, 0, dest, destPos, length);
                    return;
                }
                // Only one-dimensional int sources are narrowed by a cast, as in convertArray; any
                // other mismatch of element types throws ArrayStoreException.
                if(srcType == 2 && srcDepth == 1)
                {
                    int values[] = (int[])src;
                    switch(destType)
                    {
                    case 0:
                        {
                            byte bytes[] = (byte[])dest;
                            for(int i = 0; i < bytes.length; i++)
                            {
                                bytes[i] = (byte)values[i];
                            }
                            break;
                        }

                    case 1:
                        {
                            short shorts[] = (short[])dest;
                            for(int i = 0; i < shorts.length; i++)
                            {
                                shorts[i] = (short)values[i];
                            }
                            break;
                        }

                    default:
                        break;
                    }
                    return;
                }
                throw new ArrayStoreException();
            }
        }
    }

    /**
     * Writes the low byte first (little-endian) and returns the position after the value, so
     * writes can be chained.
     */
    private static int writeShort(byte bytes[], int pos, short value)
    {
        bytes[pos++] = (byte)value;
        bytes[pos++] = (byte)(value >>> 8);
        return pos;
    }

    private static int writeInt(byte bytes[], int pos, int value)
    {
        bytes[pos++] = (byte)value;
        bytes[pos++] = (byte)(value >>> 8);
        bytes[pos++] = (byte)(value >>> 16);
        bytes[pos++] = (byte)(value >>> 24);
        return pos;
    }

    static short readShort(byte bytes[], int pos)
    {
        // The cast to short sign-extends: bytes 0xFF, 0xFF read as -1, not 65535.
        return (short)(bytes[pos++] & 0xff | (bytes[pos] & 0xff) << 8);
    }

    private static int readInt(byte bytes[], int pos)
    {
        // Little-endian, to match writeInt; each byte is masked first so its sign bit doesn't
        // spread into the higher bytes.
        return bytes[pos++] & 0xff | (bytes[pos++] & 0xff) << 8 | (bytes[pos++] & 0xff) << 16 | (bytes[pos] & 0xff) << 24;
    }

    static void collectGarbage()
    {
        try
        {
            System.gc();
            // Any exception from the request or the short sleep is swallowed, so callers never see
            // it.
            Thread.sleep(1L);
        }
        catch(Exception e) { }
    }

    public static Panel getPanel()
    {
        Panel panel;
        // A free Panel in the pool is reused first. A new one goes in through addToPool and so is
        // marked free, and a later call can return it again unless lockObject is called.
        if((panel = (Panel)findPooledObject(1)) == null)
        {
            addToPool(panel = new Panel(null, 0, 0));
        }
        return panel;
    }

    public static int countNonNull(Object array[])
    {
        int count = 0;
        for(int i = 0; i < array.length; i++)
        {
            if(array[i] != null)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Compares by reference and always scans from index 0.
     */
    public static int indexOf(Object array[], Object item, int start)
    {
        for(int i = 0; i < array.length; i++)
        {
            if(array[i] == item)
            {
                return i;
            }
        }
        return -1;
    }

    public static int addToArray(Object array[], Object item)
    {
        int index;
        // An item already present keeps its slot, so adding twice never duplicates it. Otherwise
        // the first null slot is used; with none, index is -1 and the store throws.
        if((index = indexOf(array, item, 0)) < 0)
        {
            index = indexOf(array, null, 0);
        }
        new StringBuffer().append("Object Pool overflow @").append(array).toString();
        array[index] = item;
        return index;
    }

    public static int removeFromArray(Object array[], Object item)
    {
        int index;
        if((index = indexOf(array, item, 0)) >= 0)
        {
            array[index] = null;
        }
        return index;
    }

    public static void clearPool()
    {
        // Forgets every pooled object and resets all slots to empty.
        for(int i = 0; i < 15; i++)
        {
            objectPool[i] = null;
            poolState[i] = 0;
        }
    }

    public static void releasePool()
    {
        for(int i = 0; i < 15; i++)
        {
            // Every occupied slot, locked or not, becomes free for reuse; the objects stay in the
            // pool.
            if(objectPool[i] != null)
            {
                poolState[i] = -1;
            } else
            {
                poolState[i] = 0;
            }
        }
    }

    public static void releaseObject(Object item)
    {
        if(item == null)
        {
            return;
        }
        int index;
        if((index = indexOf(objectPool, item, 0)) >= 0)
        {
            // Objects not in the pool are ignored.
            poolState[index] = -1;
        }
    }

    public static void lockObject(Object item)
    {
        if(item == null)
        {
            return;
        }
        int index;
        if((index = indexOf(objectPool, item, 0)) < 0)
        {
            // An object not yet pooled is added first, then locked so findPooledObject skips it.
            index = addToPool(item);
        }
        poolState[index] = 1;
    }

    // Finds a free pooled object of the given kind
    public static Object findPooledObject(int kind)
    {
        for(int i = 0; i < 15; i++)
        {
            // Only free slots count. The returned object stays marked free, so the caller must
            // lock it to keep it from being handed out again.
            if(poolState[i] == -1)
            {
                switch(kind)
                {
                case 0:
                    {
                        GameObject object;
                        // Kind 0 and kind 2 split GameObjects by type: 0 takes types 6 and 10, 2
                        // takes all others.
                        if(objectPool[i] instanceof GameObject && ((object = (GameObject)objectPool[i]).type == 6 || object.type == 10))
                        {
                            return objectPool[i];
                        }
                        break;
                    }

                case 1:
                    if(objectPool[i] instanceof Panel)
                    {
                        return objectPool[i];
                    }
                    break;

                case 2:
                    {
                        GameObject object;
                        if(objectPool[i] instanceof GameObject && ((object = (GameObject)objectPool[i]).type != 6 && object.type != 10))
                        {
                            return objectPool[i];
                        }
                        break;
                    }

                case 3:
                    if(objectPool[i] instanceof int[])
                    {
                        return objectPool[i];
                    }
                    break;

                default:
                    break;
                }
            }
        }
        return null;
    }

    public static int addToPool(Object item)
    {
        if(item == null)
        {
            return -1;
        }
        int index = addToArray(objectPool, item);
        // A re-added object that is already locked stays locked; anything else is marked free.
        if(poolState[index] != 1)
        {
            poolState[index] = -1;
        }
        return index;
    }

    /**
     * Both ends are included: min 3 and max 5 gives 3 plus the absolute random value mod 3, so 3,
     * 4 or 5.
     */
    static int randomRange(int min, int max)
    {
        if(max != min)
        {
            int value;
            if((value = random.nextInt()) < 0)
            {
                value = -value;
            }
            return min + value % (max - min + 1);
        }
        return max;
    }

    // Polynomial approximations; the angle is in tenths of a degree
    static int sin(int angle)
    {
        int x;
        // Angles are scaled so 3600 units make 804, about 2*pi*128, and the result is scaled by
        // 128 using x - x^3/6; 900 gives x = 201, then 201 - 8120601/98304 = 201 - 82 = 119.
        return (x = angle * 804 / 3600) - x * x * x / 98304;
    }

    static int cos(int angle)
    {
        int x = angle * 804 / 3600;
        // Uses 1 - x^2/2 at the same scale: 0 gives 128, and 450 gives x = 100, then 128 -
        // 10000/256 = 89.
        return 128 - x * x / 256;
    }

    // Integer square root with the given number of result bits
    static int sqrt(long value, int bits)
    {
        // Negative values or bit counts return 0; more than 30 bits is capped at 30.
        if(value >= 0L && bits >= 0)
        {
            if(bits > 30)
            {
                bits = 30;
            }
            int maxBits = 30;
            // Finds the smallest i with value < 2^(4i) and sets maxBits = 2i - 1 as an upper bound
            // on the root's bit count; for 100 this stops at i = 2, giving 3.
            for(int i = 1; i <= 15; i++)
            {
                if(value < 1L << (i << 2))
                {
                    maxBits = (i << 1) - 1;
                    break;
                }
            }
            int excess;
            // When fewer bits are asked for than the value needs, an even number of low bits is
            // dropped so the square root stays exact, and the root is shifted back up by half that
            // amount; the low bits of the result are then zero.
            int shift = (excess = (maxBits - 1 << 1) - bits) < 0 ? 0 : excess % 2 == 0 ? excess : excess - 1;
            long remainder = value >>> shift;
            int resultShift = shift >>> 1;
            int bit = Math.min(bits, maxBits);
            long root = 0L;
            long step = 1 << bit;
            do
            {
                int current = bit;
                bit = current - 1;
                long trial;
                // Classic digit-by-digit root: trial is (2*root + step) * step. For 100 the steps
                // are 8, 4, 2, 1; 8 fits (remainder 36), 4 doesn't, 2 fits exactly (remainder 0),
                // giving 10.
                if(remainder >= (trial = (root << 1) + step << current))
                {
                    root += step;
                    remainder -= trial;
                }
            } while((step >>= 1) > 0L);
            return (int)(root << resultShift);
        }
        return 0;
    }

    private static void swap(Object array, int first, int second)
    {
        int type;
        // Any multi-dimensional array counts as an object array, so its rows are swapped by
        // reference.
        if((type = getElementType(array)) >= 0 && getArrayDepth(array) > 1)
        {
            type = 3;
        }
        switch(type)
        {
        case 0:
            {
                byte bytes[];
                byte value = (bytes = (byte[])array)[first];
                bytes[first] = bytes[second];
                bytes[second] = value;
                return;
            }

        case 1:
            {
                short shorts[];
                short value = (shorts = (short[])array)[first];
                shorts[first] = shorts[second];
                shorts[second] = value;
                return;
            }

        case 2:
            {
                int values[];
                int value = (values = (int[])array)[first];
                values[first] = values[second];
                values[second] = value;
                return;
            }

        case 3:
            {
                Object objects[];
                Object value = (objects = (Object[])array)[first];
                objects[first] = objects[second];
                objects[second] = value;
                break;
            }

        default:
            break;
        }
    }

    // Insertion sort of the objects by their keys, up to toIndex
    static void sortByKeys(Object objects[], int keys[], int fromIndex, int toIndex)
    {
        new StringBuffer().append("fromIndex(").append(0).append(") > toIndex(").append(toIndex).append(")").toString();
        new StringBuffer().append("Array index out of range: ").append(0).toString();
        new StringBuffer().append("Array index out of range: ").append(keys.length).toString();
        // Indices 0 through toIndex are sorted. Keys and objects are swapped together so they stay
        // paired; equal keys never swap, so their order is kept. Keys {3, 1, 2} become {1, 2, 3}.
        for(int i = 0; i <= toIndex; i++)
        {
            for(int j = i; j > 0 && keys[j - 1] > keys[j]; j--)
            {
                swap(keys, j, j - 1);
                swap(objects, j, j - 1);
            }
        }
    }

    private static int indexOfValue(Object array, int value)
    {
        if(array == null)
        {
            return -1;
        }
        // Compares against the first match in byte, short or int arrays; null or any other array
        // type gives -1.
        switch(getElementType(array))
        {
        case 0:
            {
                byte bytes[] = (byte[])array;
                for(int i = 0; i < bytes.length; i++)
                {
                    if(bytes[i] == value)
                    {
                        return i;
                    }
                }
                break;
            }

        case 1:
            {
                short shorts[] = (short[])array;
                for(int i = 0; i < shorts.length; i++)
                {
                    if(shorts[i] == value)
                    {
                        return i;
                    }
                }
                break;
            }

        case 2:
            {
                int values[] = (int[])array;
                for(int i = 0; i < values.length; i++)
                {
                    if(values[i] == value)
                    {
                        return i;
                    }
                }
                break;
            }

        default:
            break;
        }
        return -1;
    }

    // Swaps values 1..8 with their pair partner (1<->2, 3<->4, ...)
    static int togglePair(int value)
    {
        // Odd values step up and even ones down: 3 gives 4 and 4 gives 3, while 0 or 9 come back
        // unchanged.
        if(value >= 1 && value <= 8)
        {
            if((value & 1) == 0)
            {
                return value - 1;
            }
            return value + 1;
        }
        return value;
    }

    protected final void paint(Graphics gfx)
    {
        try
        {
            // A paint that starts while another is running returns at once, so states are never
            // processed twice in one frame.
            if(painting)
            {
                return;
            }
            // Drawing is clipped to the 128 by 160 area that paintScreen is given below.
            gfx.setClip(0, 0, 128, 160);
            painting = true;
            graphics = gfx;
            previousState = currentState;
            // The top state is processed with 2 and then with 1 before the screen is drawn.
            processState(stateStack[stateIndex], 2);
            processState(stateStack[stateIndex], 1);
            needsRedraw = needsRedraw;
            paintScreen(graphics, 0, 0, 128, 160);
            // A state change during this frame forces a redraw on the next one.
            if(previousState != currentState)
            {
                needsRedraw = true;
            }
            // Held keys lose only those released this frame; pressed, released and event flags are
            // then cleared, so each event is seen for exactly one frame.
            keysHeld &= ~keysReleased;
            keysPressed = 0;
            keysReleased = 0;
            keyEvents = 0;
            frameCount++;
            painting = false;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void run()
    {
        try
        {
            while(running)
            {
                // While paused the loop only yields; no repaint is requested.
                if(paused)
                {
                    Thread.yield();
                    continue;
                }
                long frameStart = System.currentTimeMillis();
                repaint();
                // Yields until 100 ms have passed since the repaint request, or until the clock
                // moves backwards, so a clock change can't stall the loop; with the 10 ms sleep
                // below, a frame takes about 110 ms.
                for(long now = System.currentTimeMillis(); Math.abs(now - frameStart) <= 100L && now >= frameStart; now = System.currentTimeMillis())
                {
                    Thread.yield();
                }
                try
                {
                    Thread.sleep(10L);
                }
                catch(Exception e) { }
            }
        }
        catch(Exception e) { }
    }

    protected final void hideNotify()
    {
        onHide();
        paused = true;
        // State 42 on top of the stack is not paused or resumed here.
        if(stateStack[stateIndex] != 42)
        {
            pauseState();
        }
        // Records when the canvas was hidden, so showNotify can exclude the hidden time.
        hideTimeMillis = System.currentTimeMillis();
    }

    protected final void showNotify()
    {
        paused = false;
        // A pending resume switches to state 0, not back to the paused state.
        if(isResumePending())
        {
            changeState(0);
        } else if(stateStack[stateIndex] != 42)
        {
            resumeState();
        }
        if(hideTimeMillis > 0L)
        {
            // Moves startTime forward by the time spent hidden: hidden at 10000 and shown at 13000
            // adds 3000. Setting -1 afterwards keeps a second showNotify from adding it again.
            startTime += System.currentTimeMillis() - hideTimeMillis;
            hideTimeMillis = -1L;
        }
        // A redraw is forced after every return to view.
        needsRedraw = true;
    }

    // Opens a resource pack; when preload is set all entries are read into memory
    static void openPack(String name, boolean preload)
    {
        try
        {
            // Any earlier pack is closed first, so only one pack is open at a time.
            closePack();
            dataStream = GloftWT09.instance.getClass().getResourceAsStream(name);
            // The header is a 2-byte little-endian entry count followed by one 4-byte
            // little-endian offset per entry.
            packEntryCount = dataStream.read() & 0xff;
            packEntryCount += (dataStream.read() & 0xff) << 8;
            packOffsets = new int[packEntryCount];
            for(int i = 0; i < packEntryCount; i++)
            {
                packOffsets[i] = dataStream.read() & 0xff;
                packOffsets[i] += (dataStream.read() & 0xff) << 8;
                packOffsets[i] += (dataStream.read() & 0xff) << 16;
                packOffsets[i] += (dataStream.read() & 0xff) << 24;
            }
            if(preload)
            {
                packData = new byte[packEntryCount][];
                // Entries are read one after another right after the header; the last offset only
                // marks an end, and empty entries stay null without reading anything.
                for(int i = 0; i < packEntryCount - 1; i++)
                {
                    int size;
                    if((size = packOffsets[i + 1] - packOffsets[i]) > 0)
                    {
                        packData[i] = new byte[size];
                        dataStream.read(packData[i]);
                    }
                }
                dataStream.close();
                dataStream = null;
                System.gc();
            } else
            {
                // In streamed mode the stream stays open, and reading starts at entry 0.
                nextPackEntry = 0;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Errors are only printed; on failure the pack may be left partly set up.
        System.gc();
    }

    static void closePack()
    {
        // Resets both modes, so readPackEntry rejects every index until another pack is opened.
        packOffsets = null;
        packData = null;
        packEntryCount = 0;
        if(dataStream != null)
        {
            try
            {
                dataStream.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                dataStream = null;
            }
        }
        System.gc();
    }

    // Returns a pack entry; a streamed pack can only be read forward
    static byte[] readPackEntry(int index, boolean flag, byte buffer[])
    {
        byte entry[] = null;
        // Valid indices run from 0 to packEntryCount - 2, since the last offset only ends the
        // previous entry.
        if(index >= 0 && index < packEntryCount - 1)
        {
            int size;
            if((size = packOffsets[index + 1] - packOffsets[index]) == 0)
            {
                return null;
            }
            if(packData == null)
            {
                try
                {
                    // A streamed pack can't go back: an index before nextPackEntry returns null.
                    if(index < nextPackEntry)
                    {
                        return null;
                    }
                    int skip;
                    // Skips the bytes between the next unread entry and the one asked for: from
                    // nextPackEntry 2 at offset 100 to index 5 at offset 260, 160 bytes are
                    // skipped.
                    if((skip = packOffsets[index] - packOffsets[nextPackEntry]) > 0)
                    {
                        for(; skip > 0; skip--)
                        {
                            dataStream.read();
                        }
                    }
                    entry = new byte[size];
                    dataStream.read(entry);
                    // After the read, the stream sits at the start of the next entry, so that
                    // entry can be read without skipping.
                    nextPackEntry = index + 1;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                System.gc();
                return entry;
            }
            // A preloaded entry is returned as the stored array itself, so changes to it last
            // until the pack is closed.
            entry = packData[index];
            return entry;
        }
        System.err.println("index Out of Pack border error!");
        return null;
    }
}
