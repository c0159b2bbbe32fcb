/*
 * Runs a fixed-rate canvas loop and provides static helpers for the rest of the game: decoding
 * packed arrays, converting array element types, a 15-slot object pool, integer trigonometry and
 * square roots, and reading resource packs. The run thread repaints about every 83 ms. paint
 * passes the current state code to handleScreen and then clears the key values kept for that
 * frame, while hideNotify and showNotify pause the loop and record how long it was hidden.
 * loadPackFile must be called before readPackEntry. An uncached pack is read from an open stream,
 * so its entries must be requested in increasing order. Each slot in cachedObjects has a matching
 * flag in poolFlags: -1 means released and reusable, 1 means locked, 0 means empty.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
    extends Canvas
    implements Runnable
{
    private static int[]	barWidths       = {50, 30, 30, 90, 50};
    private static int[]	barCounts       = {1, 1, 1, 1, 1};
    private static int[]	barPositions    = {311, 319};
    static byte[] byteTableB;
    static String[] displayNames = null;
    static byte[][] byteTable2DA;
    static byte[][]	byteTable2DB;
    static byte[]	byteTableE;
    private static byte[][] byteTable2DE;
    public static boolean paused;
    static Graphics screenGraphics;
    static int tempValue;
    static int[] tempTable;
    private static Sprite activeMenuA;

    public static boolean running;

    /**
     * Guards paint against running again while a paint is already in progress; it is set on entry
     * and cleared at the end.
     */
    private static boolean painting;
    public static long frameTime;
    /**
     * Time at which hideNotify ran; showNotify adds the time since then to frameTime and resets
     * this to -1.
     */
    private static long elapsedTime;

    /**
     * Pool slots, indexed in parallel with poolFlags; the pool methods loop over the first 15.
     */
    private static Object[] cachedObjects;

    /**
     * Flag per pool slot: -1 released (findPooled may hand it out), 1 locked, 0 empty.
     */
    private static byte[] poolFlags;

    private final static Random random;
    /**
     * Counts completed paint calls; it is incremented once per frame.
     */
    static int animTick;

    /**
     * Start time of the previous frame; -1 makes the first run iteration call hideNotify and
     * showNotify.
     */
    private long lastRepaintMillis = -1L;

    /**
     * While true, run only yields and does not repaint.
     */
    private static boolean suspended;

	private static int entryCount;
	/**
	 * Index of the next entry an uncached stream can return; entries below it have already been
	 * passed.
	 */
	private static int loadedUpTo;
	/**
	 * Start offset of each pack entry; entry i spans entryOffsets[i] up to entryOffsets[i+1].
	 */
	private static int[] entryOffsets;
	/**
	 * Entry bytes held in memory when the pack was loaded with uncache set; otherwise null.
	 */
	private static byte[][] cacheBytes;
	private static InputStream resourceStream;

	private static int[] commandCodes;
	private static int stateIndex;

    static int keyState;
    static int keyFlags;
	/**
	 * Bits that paint removes from keyFlags at the end of each frame.
	 */
	private static int releasedMask;
	static int keysReleased;
	private static int savedValue;
	private static boolean needsRedraw;

    /**
     * Reads a packed array of dimension i from the index table xbuf (8 bytes per entry)
     * and the data table dbuf, then converts it to the element type k.
     */
    private static Object readArray(int i, int off, int type, int k, byte[] xbuf, byte[] dbuf)
    {
        // For one dimension the element count is the byte at off+5 of the 8-byte index entry (type
        // byte at off, 4-byte key at off+1).
        int num = 0;
        if(i == 1)
            num = xbuf[off+1+4];
        else
        {
            // count the entries that share this entry's type byte and key prefix
            int byts = (i-1)<<3;
            int last = 0;
            byte t = xbuf[off];
            // t1 is this entry's key with its low byts bits cleared, which is the group prefix.
            int t1 = (readInt(xbuf, off+1)>>>byts)<<byts;
            int kb;
            // Scans consecutive 8-byte entries while they stay in the group. last keeps key byte
            // i-2 of the last matching entry; for example, with i == 2 and keys 0x0500, 0x0501,
            // 0x0502, last ends at 2, so num is 3.
            for(int n = 0; off < xbuf.length && t == xbuf[off+(n<<3)]
                    && ((kb = readInt(xbuf, off+1+(n<<3)))>>>byts)<<byts == t1; n++)
                last = kb >>> (i-2<<3) & 0xff;
            num = last + 1;
        }
        Object obj = null;
        switch(i)
        {
        case 1: // '\001'
        {
            // Leaf case: reads num elements from dbuf, starting at the 2-byte data offset stored
            // at off+6.
            int arr[] = new int[num];
            int off1 = readShort(xbuf, (off+1+4)+1);
            for(int i1 = 0; i1 < arr.length; i1++)
            {
                // The element encoding is read from xbuf at index type: 0 is one signed byte, 1 is
                // a little-endian short, 2 is a little-endian int, and the data offset moves
                // forward by that width.
                switch(xbuf[type])
                {
                case 0: // '\0'
                    arr[i1] = dbuf[off1++];
                    break;

                case 1: // '\001'
                    arr[i1] = readShort(dbuf, off1);
                    off1 += 2;
                    break;

                case 2: // '\002'
                    arr[i1] = readInt(dbuf, off1);
                    off1 += 4;
                    break;
                }
            }

            obj = arr;
            break;
        }

        case 2: // '\002'
        {
            // Each row of a 2-D array is a one-dimensional entry, and the rows are consecutive
            // 8-byte index entries.
            int as[][] = new int[num][];
            for(int i1 = 0; i1 < as.length; i1++)
                as[i1] = (int[])readArray(1, off+i1*8, type, 2, xbuf, dbuf);

            obj = as;
            break;
        }

        case 3: // '\003'
        {
            // d counts index entries consumed so far. Each sub-array starts at off + d*8, and d
            // grows by the amount countRepeats returns for that block.
            int d = 0;
            int as[][][] = new int[num][][];
            for(int i1 = 0; i1 < as.length; i1++)
            {
                as[i1] = (int[][])readArray(2, off+d*8, type, 2, xbuf, dbuf);
                d += countRepeats(off+d*8, 1, xbuf);
            }

            obj = as;
            break;
        }

        case 4: // '\004'
        {
            int d = 0;
            int as[][][][] = new int[num][][][];
            for(int i1 = 0; i1 < as.length; i1++)
            {
                as[i1] = (int[][][])readArray(3, off+d*8, type, 2, xbuf, dbuf);
                d += countRepeats(off+d*8, 2, xbuf);
            }

            obj = as;
            break;
        }
        }
        // The whole result is built with int elements and narrowed once here to the requested kind
        // k.
        return convertArray(obj, k);
    }

    /**
     * Flattens an int array of up to four dimensions into one new array in row order, recursing
     * per dimension and joining with concatArrays; {{1,2},{3}} becomes {1,2,3}. A 1-D input is
     * returned as is, and an empty outer array returns null.
     */
    private static int[] flattenArray(Object obj)
    {
        int mat[] = null;
        switch(countDimensions(obj))
        {
        case 1: // '\001'
            mat = (int[])(int[])obj;
            break;

        case 2: // '\002'
            int m[][] = (int[][])obj;
            for(int i = 0; i < m.length; i++)
                mat = concatArrays(mat, flattenArray(((Object) (m[i]))));

            break;

        case 3: // '\003'
            int mm[][][] = (int[][][])obj;
            for(int i = 0; i < mm.length; i++)
                mat = concatArrays(mat, flattenArray(((Object) (mm[i]))));

            break;

        case 4: // '\004'
            int mmm[][][][] = (int[][][][])obj;
            for(int i = 0; i < mmm.length; i++)
                mat = concatArrays(mat, flattenArray(((Object) (mmm[i]))));

            break;
        }
        return mat;
    }

    /**
     * Converts an int array of any dimension to byte (dd == 0) or short (dd == 1) elements;
     * dd == 2 keeps the int array.
     */
    private static Object convertArray(Object obj, int dd)
    {
        // Recurses one dimension at a time and narrows only the innermost int[] rows with
        // copyArray. The cast truncates, so 300 becomes 44 as a byte.
        int i = countDimensions(obj);
        Object obb = null;
        switch(dd)
        {
        case 0: // '\0'
        	int len = 0;
        	byte mat[];
        	byte mmm2[][][];
            switch(i)
            {
            case 1: // '\001'
            	len = ((int[])(int[])obj).length;
                mat = new byte[len];
                // The new byte row has the source length, so copyArray's int-to-byte branch
                // converts every element.
                copyArray(obj, 0, mat, 0, len);
                obb = mat;
                break;

            case 2: // '\002'
            	len = ((int[][])obj).length;
                byte mm[][] = new byte[len][];
                for(int j = 0; j < mm.length; j++)
                    mm[j] = (byte[])convertArray(((Object) (((int[][])obj)[j])), dd);

                obb = mm;
                break;

            case 3: // '\003'
            	len = ((int[][][])obj).length;
                mmm2 = new byte[len][][];
                for(int j = 0; j < mmm2.length; j++)
                    mmm2[j] = (byte[][])convertArray(((Object) (((int[][][])obj)[j])), dd);

                obb = mmm2;
                break;

            case 4: // '\004'
            	len = ((int[][][][])obj).length;
                byte byte1[][][][] = new byte[len][][][];
                for(int j = 0; j < byte1.length; j++)
                    byte1[j] = (byte[][][])convertArray(((Object) (((int[][][][])obj)[j])), dd);

                obb = byte1;
                break;
            }
            break;

        case 1: // '\001'
        	int len2 = 0;
        	short as[];
        	short as1[][][];
            switch(i)
            {
            case 1: // '\001'
            	len2 = ((int[])(int[])obj).length;
                as = new short[len2];
                copyArray(obj, 0, as, 0, len2);
                obb = as;
                break;

            case 2: // '\002'
            	len2 = ((int[][])obj).length;
                short as2[][] = new short[len2][];
                for(int j = 0; j < as2.length; j++)
                    as2[j] = (short[])convertArray(((Object) (((int[][])obj)[j])), dd);

                obb = as2;
                break;

            case 3: // '\003'
            	len2 = ((int[][][])obj).length;
                as1 = new short[len2][][];
                for(int j = 0; j < as1.length; j++)
                    as1[j] = (short[][])convertArray(((Object) (((int[][][])obj)[j])), dd);

                obb = as1;
                break;

            case 4: // '\004'
            	len2 = ((int[][][][])obj).length;
                short as21[][][][] = new short[len2][][][];
                for(int j = 0; j < as21.length; j++)
                    as21[j] = (short[][][])convertArray(((Object) (((int[][][][])obj)[j])), dd);

                obb = as21;
                break;
            }
            break;

        case 2: // '\002'
            obb = ((Object) (obj));
            break;
        }
        return obb;
    }

    /**
     * Counts '[' in the class name, so int[][] ("[[I") gives 2; null and non-arrays give 0.
     */
    private static int countDimensions(Object obj)
    {
        Class class1 = obj != null ? obj.getClass() : null;
        String s = class1 == null ? "" : class1.getName();
        int i = 0;
        for(int j = 0; j < s.length(); j++)
            if(s.charAt(j) == '[')
                i++;

        return i;
    }

    /**
     * Returns 0 for byte, 1 for short, 2 for int and 3 for other element types; -1 if not an array.
     */
    private static int arrayElementKind(Object obj)
    {
        Class class1 = obj != null ? obj.getClass() : null;
        String s = class1 == null ? "" : class1.getName();
        // The result depends on the last character of the class name: 'I', 'S' or 'B' for
        // primitive arrays, while object arrays end with ';' and fall into the default case.
        int i = 3;
        if(!class1.isArray())
            i = -1;
        else
            switch(s.charAt(s.length() - 1))
            {
            case 73: // 'I'
                i = 2;
                break;

            case 83: // 'S'
                i = 1;
                break;

            case 66: // 'B'
                i = 0;
                break;

            default:
                i = 3;
                break;
            }
        return i;
    }

    /**
     * Always returns a new array holding ai followed by ai1; a null argument counts as empty.
     */
    private static int[] concatArrays(int ai[], int ai1[])
    {
        int i = 0;
        int j = 0;
        if(ai != null)
            i = ai.length;
        if(ai1 != null)
            j = ai1.length;
        int ai2[] = new int[i + j];
        if(ai != null)
        {
            copyArray(ai, 0, ai2, 0, i);
        }
        if(ai1 != null)
        {
            copyArray(ai1, 0, ai2, i, j);
        }
        return ai2;
    }

    /**
     * Copies k elements between arrays of the same dimension. Arrays of the same element kind use
     * System.arraycopy, and a 1-D int source fills a byte or short destination element by element
     * with a narrowing cast.
     */
    private static void copyArray(Object obj, int i, Object obj1, int j, int k)
    {
        // A null source, the same array as source and destination, or a zero length leaves the
        // destination untouched.
        if(obj == obj1 || obj == null || k == 0){
        } else{
	        int l = countDimensions(obj);
	        int i1 = countDimensions(obj1);
	        int j1 = arrayElementKind(obj);
	        int k1 = arrayElementKind(obj1);
	        if(l == i1)
	            if(k1 == j1)
	                System.arraycopy(obj, 0, obj1, j, k);
	            else
	            if(j1 == 2 && l == 1)
	            {
	                // This branch walks the full destination length, so the source must have at
	                // least that many elements.
	                int ai[] = (int[])(int[])obj;
	                switch(k1)
	                {
	                case 0: // '\0'
	                    byte abyte0[] = (byte[])(byte[])obj1;
	                    for(int l1 = 0; l1 < abyte0.length; l1++)
	                        abyte0[l1] = (byte)ai[l1];
	
	                    break;
	
	                case 1: // '\001'
	                    short aword0[] = (short[])(short[])obj1;
	                    for(int l1 = 0; l1 < aword0.length; l1++)
	                        aword0[l1] = (short)ai[l1];
	
	                    break;
	                }
	            }else{
                	// Reached when the dimensions match but the kinds do not and the source is not
                	// a 1-D int array.
                	throw new ArrayStoreException();
                }
        }
    }

    /**
     * Writes little-endian, low byte first, and returns the offset just past the written bytes so
     * writes can be chained.
     */
    private static int writeShort(byte abyte0[], int i, short word0)
    {
        abyte0[i++] = (byte)word0;
        abyte0[i++] = (byte)(word0 >>> 8);
        return i;
    }

    private static int writeInt(byte abyte0[], int i, int j)
    {
        abyte0[i++] = (byte)j;
        abyte0[i++] = (byte)(j >>> 8);
        abyte0[i++] = (byte)(j >>> 16);
        abyte0[i++] = (byte)(j >>> 24);
        return i;
    }

    /**
     * Little-endian: the bytes {0x34, 0x12} give 0x1234; the result is sign-extended through
     * short.
     */
    static short readShort(byte abyte0[], int i)
    {
        return (short)((abyte0[i++] & 0xff) | (abyte0[i] & 0xff) << 8);
    }

    /**
     * Little-endian 32-bit read; each byte is masked so negative bytes do not spread their sign
     * into higher bytes.
     */
    private static int readInt(byte abyte0[], int i)
    {
        return abyte0[i++] & 0xff | (abyte0[i++] & 0xff) << 8 | (abyte0[i++] & 0xff) << 16 | (abyte0[i] & 0xff) << 24;
    }

    /**
     * Requests a collection and sleeps 1 ms to give the collector time to run; any exception,
     * including an interrupt, is ignored.
     */
    static void collectGarbage()
    {
        try
        {
            for(int i = 0; i < 1; i++)
                System.gc();

            Thread.sleep(1L);
        }
        catch(Exception exception) 
        {
        }
    }

    /**
     * Reuses a released Sprite from the pool, or creates one and registers it. The returned sprite
     * keeps flag -1, so a later call can return the same sprite unless the caller locks it with
     * lockPoolEntry.
     */
    public static Sprite obtainObject()
    {
        Sprite sprite;
        if((sprite = (Sprite)findPooled(1)) == null)
        	addPoolEntry(sprite = new Sprite(null, 0, 0));
        return sprite;
    }

    public static int countNonNull(Object aobj[])
    {
        int i = 0;
        for(int j = 0; j < aobj.length; j++)
            if(aobj[j] != null)
                i++;

        return i;
    }

    /**
     * Compares by reference, not equals, and always scans from index 0; it returns -1 when the
     * object is absent.
     */
    public static int indexOfIdentity(Object aobj[], Object obj, int i)
    {
        for(int j = 0; j < aobj.length; j++)
            if(aobj[j] == obj)
                return j;

        return -1;
    }

    /**
     * Puts the object back in its existing slot if it is already there, otherwise in the first
     * null slot.
     */
    public static int addToPool(Object aobj[], Object obj)
    {
        int i;
        if((i = indexOfIdentity(aobj, obj, 0)) < 0)
            i = indexOfIdentity(aobj, null, 0);
        new StringBuffer().append("Object Pool overflow @").append(aobj).toString();
        // When the object is absent and no slot is null, i is -1 and this store throws
        // ArrayIndexOutOfBoundsException.
        aobj[i] = obj;
        return i;
    }

    /**
     * Returns the slot that was cleared, or -1 if the object was not in the array.
     */
    public static int removeFromPool(Object aobj[], Object obj)
    {
        int i;
        if((i = indexOfIdentity(aobj, obj, 0)) >= 0)
            aobj[i] = null;
        return i;
    }

    /**
     * Empties every slot and resets every flag to 0.
     */
    public static void clearPool()
    {
        for(int i = 0; i < 15; i++){
            cachedObjects[i] = null;
            poolFlags[i] = 0;
        }

    }

    /**
     * Marks every occupied slot as released, locked ones included, and every empty slot as 0.
     */
    public static void updatePoolFlags()
    {
        for(int i = 0; i < 15; i++)
            if(cachedObjects[i] != null)
                poolFlags[i] = -1;
            else
                poolFlags[i] = 0;

    }

    /**
     * Makes an object already in the pool available to findPooled; objects not in the pool are
     * ignored.
     */
    public static void releasePoolEntry(Object obj)
    {
        if(obj == null)
            return;
        int i;
        if((i = indexOfIdentity(cachedObjects, obj, 0)) >= 0)
            poolFlags[i] = -1;
    }

    /**
     * Registers the object if needed and then locks it, so findPooled skips it.
     */
    public static void lockPoolEntry(Object obj)
    {
        if(obj == null)
            return;
	    int i;
	    if((i = indexOfIdentity(cachedObjects, obj, 0)) < 0)
	        i = addPoolEntry(obj);
	    poolFlags[i] = 1;
    }

    /**
     * Returns a released pool entry of the requested kind, or null.
     */
    public static Object findPooled(int i)
    {
        // Only released slots (-1) are considered, and the first match in slot order wins.
        for(int j = 0; j < 15; j++)
            if(poolFlags[j] == -1)
                switch(i)
                {
                // Kind 0 accepts a ResourceEntry whose kind is 6 or 10, and kind 2 accepts any
                // other ResourceEntry, so the two kinds never return the same entry.
                case 0: // '\0'
                    if((cachedObjects[j] instanceof ResourceEntry) && ((((ResourceEntry)cachedObjects[j]).kind == 6) ||
                        (((ResourceEntry)cachedObjects[j]).kind == 10)))
                        return cachedObjects[j];
                    break;

                case 1: // '\001'
                    if(cachedObjects[j] instanceof Sprite)
                        return cachedObjects[j];
                    break;

                case 2: // '\002'
                	ResourceEntry objman;
                    if((cachedObjects[j] instanceof ResourceEntry) && (((objman = (ResourceEntry)cachedObjects[j]).kind != 6) &&
                        (objman.kind != 10)))
                        return cachedObjects[j];
                    break;

                case 3: // '\003'
                    if(cachedObjects[j] instanceof int[])
                        return cachedObjects[j];
                    break;
                }
        return null;
    }

    /**
     * Returns the slot index, or -1 for null.
     */
    public static int addPoolEntry(Object obj)
    {
        if(obj == null)
            return -1;
        int i = addToPool(cachedObjects, obj);
        // A locked slot stays locked; anything else becomes released.
        if(poolFlags[i] != 1)
            poolFlags[i] = -1;
        return i;
    }

    /**
     * Returns a pseudo-random value from i to j inclusive, or j when the bounds are equal.
     */
    static int randomInRange(int i, int j)
    {
        if(j != i)
        {
            int k = 0;
            if((k = random.nextInt()) < 0)
                k = -k;
            // The absolute value modulo the range size gives the offset; for i=2 and j=5 the size
            // is 4, so the result is 2 to 5.
            return i + k % (j - i + 1);
        } else
        {
            return j;
        }
    }
    
    // polynomial approximation, scaled by 128
    static int sineValue(int i)
    {
        // tmp is the angle scaled by 804/3600; for i=900, tmp is 201.
        int tmp = (i*804)/3600;
        // Two-term odd series with divisor 6*128*128 = 98304; for i=900 the result is 201 - 82 =
        // 119.
        return tmp - tmp * tmp * tmp / 98304;
    }

    /**
     * Two-term even series on the same tmp: 128 - tmp*tmp/256 gives 128 at i=0 and -29 at i=900.
     */
    static int cosValue(int i)
    {
        int tmp = (i * 804) / 3600;
        return 128 - tmp * tmp / 256;
    }

    /**
     * Fixed-point integer square root of i with up to j fractional bits.
     */
    static int isqrt(long i, int j)
    {
        if(i < 0L || j < 0)
            return 0;
        if(j > 30)
            j = 30;
        // bits is chosen from the first power of 16 above i; for i=16, 16 < 256 on the second
        // pass, so bits is 3.
        int bits = 30;
	    for(int i2 = 1; i2 <= 15; i2++){
	    	if(i < 1L<<(i2<<2))
	    	{
	    		bits = (i2<<1)-1;
	    		break;
	    	}
	    }
        // k is an even right shift that makes the input smaller before the digit loop; half of it
        // is shifted back at the end. For i=16 and j=0, l=4 and k=4, so rem=1.
        int l = (bits-1<<1) - j;
        int k = l < 0 ? 0 : (l%2==0 ? l : l - 1);
        long rem = i >>> k;
        int resultShift = k >>> 1;
        int bit = Math.min(j, bits);
        long root = 0L;
        long step = 1 << bit;
        // Binary digit-by-digit root: each pass tries to add step to root and subtracts
        // (2*root+step)<<b from rem when it fits. For i=16 and j=0 a single pass makes root 1.
        do
        {
            int b = bit;
            bit = b - 1;
            long trial;
            if(rem >= (trial = (root << 1) + step << b))
            {
                root += step;
                rem -= trial;
            }
        } while((step >>= 1) > 0L);
        // Restores the scale removed earlier; the example gives 1<<2 = 4.
        return (int)(root << resultShift);
    }

    /**
     * Swaps two elements of a primitive 1-D array in place; arrays of more than one dimension and
     * object arrays are swapped as Object[].
     */
    private static void swapElements(Object obj, int i, int j)
    {
        int k = arrayElementKind(obj);
        if(k >= 0 && countDimensions(obj) > 1)
            k = 3;
        switch(k)
        {
        case 0: // '\0'
        	byte abyte0[];
            byte temp;
            temp = (abyte0 = (byte[])(byte[])obj)[i];
            abyte0[i] = abyte0[j];
            abyte0[j] = temp;
            break;

        case 1: // '\001'
        	short aword1[];
            short temp1;
            temp1 = (aword1 = (short[])(short[])obj)[i];
            aword1[i] = aword1[j];
            aword1[j] = temp1;
            break;

        case 2: // '\002'
        	int ai1[];
            int temp2;
            temp2 = (ai1 = (int[])(int[])obj)[i];
            ai1[i] = ai1[j];
            ai1[j] = temp2;
            break;

        case 3: // '\003'
        	Object aobj[];
            Object temp2obj;
            temp2obj = (aobj = (Object[])(Object[])obj)[i];
            aobj[i] = aobj[j];
            aobj[j] = temp2obj;
            return;
        }
    }

    // sorts obj1 by the keys in index, from position 0 to endI
    static void insertionSort(Object[] obj1, int[] index, int startI, int endI)
    {
        (new StringBuffer("fromIndex(")).append(0).append(") > toIndex(").append(endI).append(")").toString();
        (new StringBuffer("Array index out of range: ")).append(0).toString();
        (new StringBuffer("Array index out of range: ")).append(index.length).toString();
        // Stable insertion sort on index ascending. Every swap of keys is repeated on obj1 so the
        // pairs stay together: index {3,1,2} with {a,b,c} becomes {1,2,3} with {b,c,a}.
        for(int j = 0; j <= endI; j++)
        {
            // Only a strictly greater key moves, so equal keys keep their order.
            for(int i = j; i > 0 && index[i - 1] > index[i]; i--)
            {
                swapElements(index, i, i - 1);
                swapElements(obj1, i, i - 1);
            }
        }
    }

    /**
     * Returns the first position holding value i in a byte, short or int array, or -1 for null,
     * for other element types or when the value is not found.
     */
    private static int indexOfValue(Object obj, int i)
    {
        if(obj == null)
            return -1;
        int aint[];
        int i1;
        switch(i1 = arrayElementKind(obj))
        {
        case 0: // '\0'
            byte abyte0[] = (byte[])(byte[])obj;
            // A byte element is widened before comparing, so a value of i outside -128..127 never
            // matches a byte array.
            for(i1 = 0; i1 < abyte0.length; i1++)
                if(abyte0[i1] == i)
                    return i1;

            break;

        case 1: // '\001'
            short aword0[] = (short[])(short[])obj;
            for(i1 = 0; i1 < aword0.length; i1++)
                if(aword0[i1] == i)
                    return i1;
            break;

        case 2: // '\002'
            aint = (int[])(int[])obj;
            for(i1 = 0; i1 < aint.length; i1++)
                if(aint[i1] == i)
                    return i1;
            break;
        }
        return -1;
    }

    // maps 1..8 to its pair (1<->2, 3<->4, ...)
    static int pairedIndex(int n)
    {
        if(n >= 1 && n <= 8)
            if((n & 1) == 0)
                return n-1;
            else
                return n+1;
        return n;
    }

    /**
     * Draws one frame: a re-entry guard, a fixed 240x320 clip, two handleScreen passes for the
     * current state, then the clearing of key values kept for the frame.
     */
    protected final void paint(Graphics _screenGraphics)
    {
        try
        {
        if(painting)
            return;

        _screenGraphics.setClip(0,0,240, 320);
        painting = true;
        screenGraphics = _screenGraphics;
        // Both passes use the same state code, the one with argument 2 first and then the one with
        // argument 1.
        handleScreen(commandCodes[stateIndex], 2);
        handleScreen(commandCodes[stateIndex], 1);
        needsRedraw = needsRedraw;
        setClipArea(screenGraphics, 0, 0, 240, 320);
        // Any key activity in this frame requests a redraw.
        if(keyState != 0)
            needsRedraw = true;
        keyReleased(-6);
        keyReleased(-7);
        // Removes the bits in releasedMask from keyFlags, then clears the other per-frame key
        // values, so each one lasts a single frame.
        keyFlags &= 0xffffffff ^ releasedMask;
        keyState = 0;
        releasedMask = 0;
        keysReleased = 0;
        animTick++;
        painting = false;
        }
        catch(Exception exception){exception.printStackTrace();}
    }

    /**
     * Frame loop. It yields while suspended; otherwise it repaints synchronously, waits until 83
     * ms have passed since the frame started (about 12 frames per second), and then sleeps 10 ms.
     */
    public final void run()
    {
        try
        {   long time;
            while (running)
            {
                if(suspended)
                {
                    Thread.yield();
                    continue;
                }
                time = System.currentTimeMillis();
                // A gap of more than 3 s (always true on the first frame, because
                // lastRepaintMillis starts at -1) runs the hide and show handlers so timing and
                // redraw state are reset.
                if(System.currentTimeMillis()-lastRepaintMillis > 3000L)
                {
                    hideNotify();
                    showNotify();
                }
                lastRepaintMillis = time;
                ((Canvas)this).repaint();
                ((Canvas)this).serviceRepaints();
                // wait out the rest of the frame; also stops if the clock goes backwards
                for(long now = System.currentTimeMillis(); Math.abs(now-time) <= 83L &&
                      now >= time; now = System.currentTimeMillis())
                 {
                Thread.yield();
                 }
                // Sleeping here lets other threads run even when the wait loop above finished at
                // once.
                try{Thread.sleep(10L);}catch(Exception ice){}
            }
        }
        catch(Exception ice){return;}
    }

    /**
     * Called when the canvas is hidden. It drops held keys, stops the run loop from repainting and
     * records when hiding began.
     */
    protected final void hideNotify()
    {
        clearKeyState();
        suspended = true;

        // State code 42 skips saving the queued sound.
        if(commandCodes[stateIndex] != 42) {
            saveQueuedSound();
        }

        if(isCommandAvailable())
            setControlMode(0);
        elapsedTime = System.currentTimeMillis();
    }

    /**
     * Restarts the run loop and marks the screen for a full redraw.
     */
    protected final void showNotify()
    {
        suspended = false;
        if(isCommandAvailable()){
            setControlMode(0);
        }
        // Adds the hidden time to frameTime just once; setting elapsedTime to -1 makes a repeated
        // showNotify add nothing.
        if(elapsedTime > 0L)
        {
            frameTime += System.currentTimeMillis() - elapsedTime;
            elapsedTime = -1L;
        }
        needsRedraw = true;
    }

	/**
	 * Opens a resource pack: a little-endian entry count followed by the entry offsets.
	 * With uncache set, every entry is read into memory and the stream is closed.
	 */
	static void loadPackFile(String path, boolean uncache)
	{
	    try{
	        closePackFile();
	        resourceStream = ((Object) GloftWT09.instance).getClass().getResourceAsStream(path);
	        // Header: a 2-byte little-endian entry count, then one 4-byte little-endian offset per
	        // entry.
	        entryCount = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
	        entryOffsets = new int[entryCount];
	        for(int i = 0; i < entryCount; i++)
	        {
	            entryOffsets[i] = resourceStream.read() & 0xff;
	            entryOffsets[i] += (resourceStream.read() & 0xff) << 8;
	            entryOffsets[i] += (resourceStream.read() & 0xff) << 16;
	            entryOffsets[i] += (resourceStream.read() & 0xff) << 24;
	        }
	
	        if(uncache)
	        {
	            cacheBytes = new byte[entryCount][];
	            // There are entryCount-1 real entries because the last offset only marks the end
	            // of the data. Entries of zero length stay null.
	            for(int i = 0; i < entryCount - 1; i++)
	            {
	                int a = entryOffsets[i + 1] - entryOffsets[i];
	                if(a > 0)
	                {
	                    cacheBytes[i] = new byte[a];
	                    resourceStream.read(cacheBytes[i]);
	                }
	            }
	
	            resourceStream.close();
	            resourceStream = null;
	            System.gc();
	        } else
	        {
	            // The stream stays open just after the header; readPackEntry moves forward from
	            // here.
	            loadedUpTo = 0;
	        }
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	    System.gc();
	}

	/**
	 * Clears the pack state; the stream is set to null even if closing it fails.
	 */
	static void closePackFile()
	{
		entryOffsets = null;
	    cacheBytes = null;
	    entryCount = 0;
	    if(resourceStream != null)
	    {
	        try
	        {
	            resourceStream.close();
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }
	        finally
	        {
	            resourceStream = null;
	        }
	    }
	    System.gc();
	}

	/**
	 * Returns the bytes of a pack entry; an uncached pack can only be read forwards.
	 */
	static byte[] readPackEntry(int index, boolean decompress, byte[] byteToQ)
	{
		byte[] dst = (byte[]) null;
		// Valid indices run from 0 to entryCount-2; anything else, including a pack that was never
		// opened, logs an error and returns null.
		if(index >= 0 && index < entryCount - 1)
		{
			int bytes;
	        // An entry of zero length returns null in both modes.
	        if((bytes = entryOffsets[index + 1] - entryOffsets[index]) == 0)
	            return (byte[]) null;
	        if(cacheBytes == null)
	        {
	            try
	            {
	                // The stream cannot move back, so entries below loadedUpTo return null. With
	                // offsets {0,10,25}, reading entry 1 first skips 10 bytes and reads 15; after
	                // that, entry 0 returns null.
	                if(index < loadedUpTo)
	                    return (byte[]) null;
	                int skip;
	                // The skip is measured from the start of entry loadedUpTo, which is where the
	                // stream stands after the previous read.
	                if((skip = entryOffsets[index] - entryOffsets[loadedUpTo]) > 0)
	                {
	                    for(; skip > 0; skip--)
	                        resourceStream.read();
	
	                }
	                dst = new byte[bytes];
	                resourceStream.read(dst);
	                // The next entry is the earliest one still available.
	                loadedUpTo = index + 1;
	            }
	            catch(Exception e)
	            {
	                e.printStackTrace();
	            }
	            System.gc();
	            return dst;
	        }
	        // In cached mode any valid index can be read in any order, and the cached array is
	        // returned directly.
	        dst = cacheBytes[index];
	        return dst;
		}
		System.err.println("index Out of Pack border error!");
		return (byte[]) null;
	}
}
