package nz.fenroto.hexawordgame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class WordDictionary {
	public static final int MIN_WORD_LENGTH = 3;

	/// Hard coded, sorted word list used by the self test in main().
	static String[] wordlist = {
		"act", "actor", "actress", "bra", "cat", "catastrophe", "dog", "dogged", "truck", "true", "truly", "war", "wart", "warty", "zebra" };
	/**
	 * Must be sorted in the same char-value order used by compare, or the binary searches miss
	 * words.
	 */
	private char[][] words;
	
	
	/**
	 * The char arrays are stored without copying, so later changes to them by the caller change
	 * the dictionary.
	 */
	public WordDictionary(List<char[]> wl) {
		// Store as an array inside this object.
		words = new char[wl.size()][];
		int i=0;
		for(char[] w : wl) {
			words[i++] = w;
		}
	}

	public final boolean hasWord(String word) {
		// Searches the whole string; case is not folded, so upper-case input only matches
		// upper-case entries.
		return hasWord(word.toCharArray(), word.length());
	}
	
	/**
	 * Returns the number of words in the dictionary.
	 * @return the word count
	 */
	public int getSize() {
		return words.length;
	}

	/**
	 * Gets a word from the dictionary by position so client code can iterate over it if required.
	 * @param i the position of the word
	 * @return the word, or null if the position is out of range
	 */
	public char[] getWord(int i) {
		if((i>=0) && (i<words.length)) {
			return words[i];
		}
		return null;
	}
	
	public final boolean hasWord(char[] cs, int len) {
		// Does a binary search for a word.  The list is sorted alphabetically so we can make
		// assumptions...
		int left = 0;
		int right = words.length-1;
		int pos;
		int compare_result;
		// Very simple and very standard way of doing a binary search.  But could be faster.
		while (left <= right) {
			// Indices stay far below int range for any list that fits in memory, so the sum does
			// not overflow.
			pos = (left+right)/2;
			// A prefix result of -2 or 2 counts as not equal, so the search moves on and only an
			// exact match returns true.
			compare_result = compare(cs, len, words[pos], words[pos].length);
			if (compare_result == 0) {
				return true;
			}
			else if (compare_result < 0) {
				// Examined word is less than current position;
				// move right the position back.
				right = pos-1;
			}
			else {
				// New search pos is at <pos>+1.
				left = pos+1;
			}
		}
		// If we have got to here then word not found.
		return false;
	}
	
	public int size() {
		return words.length;
	}
	
	/**
	 * Looks for a prefix for the word.  Returns 0 means no prefix; 1 means exact word match; 2 means a prefix match only.
	 * @param word the string to search for (lower case assumed)
	 * @return 0 = no prefix, 1 = exact match, 2 = prefix match
	 */
	public final int hasPrefix(String word) {
		return hasPrefix(word.toCharArray(), word.length());
	}
	/**
	 * Looks for a prefix for the word passed in .
	 * @param cs the char array
	 * @param len the number of chars to be used from cs
	 * @return 0 means no prefix, 1 means prefix is actually the word, 2 means prefix is of a longer word
	 */
	public final int hasPrefix(char[] cs, int len) {
		// Does a binary search for a word.  The list is sorted alphabetically so we can make
		// assumptions...
		int left = 0;
		// An empty dictionary skips the loop; pos and compare_result keep their initial values,
		// and the neighbour checks below are then skipped because pos is 0 and words.length-1 is -1.
		int right = words.length-1;
		int pos = 0;
		int compare_result = 3; // int value not defined / not required
		// Very simple and very standard way of doing a binary search.  But could be faster.
		while (left <= right) {
			pos = (left+right)/2;		
			compare_result = compare(cs, len, words[pos], words[pos].length);
			if (compare_result == 0) {
				return 1;
			}
			else if (compare_result < 0) {
				// Examined word is less than current position;
				// move right the position back.
				right = pos-1;
			}
			else {
				// New search pos is at <pos>+1.
				left = pos+1;
			}
		}
		// If we have got to here then the word as such doesn't exist.  But we need to check whether our
		// supplied word IS a prefix.
		if(compare_result == -2) {
			// Last returned value was an indication that the search word was indeed a prefix of the last word checked.
			return 2;
		}
		// We haven't checked this far but the previous word or next word in the list might actually include
		// the search word as a prefix.
		if((pos > 0) && (compare(cs, len, words[pos-1], words[pos-1].length) == -2) ) {
			return 2;
		}
		if((pos < (words.length-1)) && (compare(cs, len, words[pos+1], words[pos+1].length) == -2) ) {
			return 2;
		}
		// Failure to find the prefix.
		return 0;
	}

	
	/**
	 * Performs a quick comparison function.
	 * @param cs1 A word to be compared
	 * @param len1 The number of chars to be used from cs1
	 * @param cs2 The other word to be compared against
	 * @param len2 The number of chars to be used from cs2
	 * @return 0 means equal; -1 means cs1 < cs2; 1 means cs1 > cs2; -2 means cs1 is a prefix of cs2;
	 *         2 means cs2 is a prefix of cs1
	 */
	public final int compare(char[] cs1, int len1, char[] cs2, int len2) {
		char a;
		char b;
		// Only the first len chars of each array are compared, so callers can pass a buffer longer
		// than the word.
		int len = (len1<len2)?len1:len2;
		int i = 0;
		while (i < len) {
			a = cs1[i];
			b = cs2[i];
			if(a < b) {
				return -1;
			}
			else if(a > b) {
				return 1;
			}
			i++;
		}
		// If cs2 is longer than the common part then cs1 is a prefix of cs2.
		if (i<len2) {
			return -2;
		}
		// If cs1 is longer than the common part then cs2 is a prefix of cs1.
		else if(i<len1) {
			return 2;
		}
		// If we have got to here then words were identical.
		return 0;
	}

	
	/**
	 * Creates a dictionary by reading words from the Reader object passed in.
	 * @param reader the source of words, one per line
	 * @return the dictionary, or null if reading failed
	 */
	public static WordDictionary loadDictionaryFromReader(Reader reader) {
		BufferedReader br = null;
		WordDictionary dictionary = null;
		try {
			br = new BufferedReader(reader);
			String aline;
			List<char[]> wl = new ArrayList<char[]>();
			try {
				while((aline = br.readLine()) != null) {
					// Lines shorter than MIN_WORD_LENGTH are dropped; lines are not trimmed or
					// sorted, so the source must already be sorted.
					if(aline.length() >= MIN_WORD_LENGTH) {
						wl.add(aline.toCharArray());
					}
				}
				// Create the word dictionary
				dictionary = new WordDictionary(wl);
			} catch (IOException e) {
				System.err.println("IO Error on read: " + e);
			}
		} finally {
			try {
				if(br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dictionary;
		
	}
	
	public static void main(String[] args) {
		
		
		WordDictionary d;
		// Hard code for testing.
		List<char[]> wl = new ArrayList<char[]>();
		for(String w : wordlist) {
			wl.add(w.toCharArray());
		}
		d = new WordDictionary(wl);
		
		System.out.println("Dictionary created.");
		
		if(args.length == 0) {
			System.out.println("No args, performing full test.");
			boolean result = true;
			for(String word : wordlist) {
				result &= d.hasWord(word);
			}
			System.out.println("Test 1 result: " + result + "  [should be true]");
			
			result = false;
			// Check for words with extra rubbish at the end (should always be false)
			for(String word : wordlist) {
				result |= d.hasWord(word+"x");
			}
			System.out.println("Test 2 result: " + result + "  [should be false]");
			
			result = true;
			for(String word : wordlist) {
				// Every word has at least 3 letters, so dropping the last one leaves a non-empty
				// prefix such as "ac" for "act".
				result &= (d.hasPrefix(word.substring(0, word.length()-1)) != 0);
			}
			System.out.println("Test 3 result: " + result + "  [should be true]");
			
			System.exit(1);
		}
		
		File wordsfile = new File(args[0]);
		Reader freader = null;
		int startpos = 0;
		// If the first argument is a readable file it is loaded and skipped as a query; otherwise
		// all arguments are queried against the built-in list.
		if(wordsfile.canRead()) {
			startpos = 1;
			System.out.println("Attempting to read words from " + wordsfile);
			try {
				freader = new FileReader(wordsfile);
			} catch (IOException e) {
				System.err.println("Could not open file " + wordsfile + ": " + e);
				System.exit(1);
			}
			// We have a file to read from; create dictionary.
			d = WordDictionary.loadDictionaryFromReader(freader);
		}
		
		// Test words 
		for(int i=startpos; i<args.length; i++) {
			char[] qw = args[i].toCharArray();
			boolean reply = d.hasWord(qw, qw.length);
			int replyprefix = d.hasPrefix(qw, qw.length);
			System.out.println("For word '" + args[i] + "' - hasWord=" + reply + " and hasPrefix=" + replyprefix);
		}
		
		
		
	}
	
	
}
