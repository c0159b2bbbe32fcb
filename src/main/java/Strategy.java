/**
 * Each row maps an animation index to its replacement for one palette slot; most entries swap
 * neighbouring indices or stay put.
 */
public interface Strategy
{
	// Animation index remapping, one row per palette
	static final byte[][] permutations = {
		{0,2,1,3,4,6,5,8,7,10,9,11,12,14,13,15,16,17,18,19,20,22,21,23,24},
		{0,1,3,2,5,4,7,6,9,8,11,10,13,12,15,14,17,16,18,19,21,20,22,23,24,25,27,26,28,29,30,31,32},
		{0,1,2,3,5,4,7,6,8,9,10,12,11,13,16,17,14,15,18,19,20,21,23,22,24,25,26,27,28,29,32,33,30,31,34,35}
	};
}
