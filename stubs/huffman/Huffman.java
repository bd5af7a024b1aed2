/*
 * Stand-in for the game's packet codec, which no package registry serves. It does real Huffman
 * coding with one fixed code tree, built once from a table of byte weights written for this
 * stand-in. The game's own table differs, so what it encodes is understood only by the stand-in
 * servers in stubs/, not by real game servers.
 *
 * Encoded form: one byte that counts the unused bits at the end of the last byte, then the code
 * bits, most significant bit first.
 */
package huffman;

import java.io.ByteArrayOutputStream;
import java.util.PriorityQueue;

public class Huffman {
	/** Nodes 0-255 are the leaves (one a byte value), 256-510 the inner nodes; 510 is the root. */
	private static final int ROOT = 510;
	private static final int[] zero = new int[ROOT + 1], one = new int[ROOT + 1];
	private static final int[] code = new int[256], length = new int[256];

	static {
		// Zero bytes heaviest, then letters and digits, then other printable bytes, then the rest.
		long[] weight = new long[ROOT + 1];
		for (int b = 0; b < 256; b++)
			weight[b] = b == 0 ? 400 : b < 128 && Character.isLetterOrDigit(b) ? 20 : b >= 32 && b < 127 ? 8 : 1;

		// The two lightest nodes are merged until one is left; equal weights go by node number.
		PriorityQueue<Integer> queue = new PriorityQueue<Integer>((x, y) ->
			weight[x] != weight[y] ? Long.compare(weight[x], weight[y]) : x - y);
		for (int b = 0; b < 256; b++)
			queue.add(b);
		for (int node = 256; node <= ROOT; node++) {
			zero[node] = queue.poll();
			one[node] = queue.poll();
			weight[node] = weight[zero[node]] + weight[one[node]];
			queue.add(node);
		}
		assignCodes(ROOT, 0, 0);
	}

	private static void assignCodes(int node, int bits, int depth) {
		if (node < 256) {
			code[node] = bits;
			length[node] = depth;
			return;
		}
		assignCodes(zero[node], bits << 1, depth + 1);
		assignCodes(one[node], bits << 1 | 1, depth + 1);
	}

	public static byte[] encode(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		int bits = 0, count = 0;
		for (byte b : data) {
			int c = b & 0xFF;
			for (int i = length[c] - 1; i >= 0; i--) {
				bits = bits << 1 | (code[c] >> i & 1);
				if (++count == 8) {
					out.write(bits);
					bits = 0;
					count = 0;
				}
			}
		}
		int unused = count == 0 ? 0 : 8 - count;
		if (count > 0)
			out.write(bits << unused);
		byte[] encoded = out.toByteArray();
		encoded[0] = (byte) unused;
		return encoded;
	}

	/**
	 * Decodes every whole code in the bits; a code cut off at the end is dropped. Bytes that
	 * follow the encoded ones decode after the original bytes. An empty array, or a count of
	 * unused bits that does not fit the array, throws ArrayIndexOutOfBoundsException.
	 */
	public static byte[] decode(byte[] data) {
		long bits = (data.length - 1) * 8L - data[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int node = ROOT;
		for (long i = 0; i < bits; i++) {
			int bit = data[1 + (int) (i >> 3)] >> (7 - (int) (i & 7)) & 1;
			node = bit == 0 ? zero[node] : one[node];
			if (node < 256) {
				out.write(node);
				node = ROOT;
			}
		}
		return out.toByteArray();
	}
}
