package com.garvolin.lib.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.similarity.JaroWinklerDistance;

/**
 * Utils for String manipulation.
 */
public class TlnStringUtils{

	private static JaroWinklerDistance sJaroWinkleratchingScore = new JaroWinklerDistance();
	
	private static class Match {
		private String mWord;		//matched text with the original casing
		private int mStart;		//start index of the match in the original text
		Match(String word, int start) {
			mWord=word;
			mStart=start;
		}
	};
	
	public static class MatchSegment {
		private boolean mIsMatching;
		private String mSegment;
		public MatchSegment(boolean isMatching, String segment) {
			mIsMatching=isMatching;
			mSegment=segment;
		}
		public boolean isMatching() {
			return mIsMatching;
		}
		public String getSegment() {
			return mSegment;
		}
	}
	
	public static String capitalizeFirstLetterOnly(String str) {
		// Strings of length 0 or 1 are just uppercased. str must not be null.
		if(str.length()<=1) return str.toUpperCase();
		return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
		
	}

    /**
     * Split the given input string into lines, result is never null.
     */
    public static String[] splitLines(String str) {
        // Handles "\r\n", "\n" and "\r". Trailing empty lines are dropped: "a\n\n" gives ["a"].
        return str.split("\\r?\\n|\\r");
    }	
	
    public static String[] split(String str, String splitSequence) {
        if (str == null) {
			str = "";
		}
        // splitSequence is a regex, and whitespace around each separator is consumed: "a , b" with
        // "," gives ["a", "b"]. Null input is treated as "".
        String split[] = str.split("\\s*" + splitSequence + "\\s*");
        return split;
    }
    
    public static String[] splitAndTrim(String str, String splitSequence) {
        if (str == null) {
			str = "";
		}
        String split[] = str.split("\\s*" + splitSequence + "\\s*");
        for(int i=0;i<split.length;i++) {
			// Needed for whitespace at the very start or end, which no separator consumes.
			split[i]=split[i].trim();
		}
        return split;
    }

    public static String multilineAndTrim(String str, String splitSequence) {
    	String[] splitAndTrim = splitAndTrim(str,splitSequence);
    	// Possible when the input holds only separators: "," splits into an empty array.
    	if(splitAndTrim.length<1){
    		return "";
    	}
    	String result=splitAndTrim[0];
		for(int i=1;i<splitAndTrim.length;i++) {
			result+="\r\n"+splitAndTrim[i];
		}
		return result;
    }    
	
	/**
	 * Make a string that does not have multiple lines, replacing the line breaks inside it by the given separator.
	 * @param str
	 * @param separator
	 * @return updated str so that it has no multiple lines.
	 */
	public static String toSingleLine(String str, String separator){
	    String result = str.trim();
		// Only line breaks followed by a character get the separator: "a\nb" with " | " gives "a |
		// b".
		result = result.replaceAll("\\r?\\n(?=.)", separator);
	    result = result.replaceAll("\\r?\\n$", ""); //don't add a separator at the end for these
	    return result;
	}

	/**
	 * Split the given text into segments that either match one of the given words or don't match any of them.
	 * Overlapping matches are dropped: the match starting first wins, and for the same start the longest one.
	 *
	 * @param originalText text to split
	 * @param words words to look for
	 * @param ignoreCase true: Da==da or dA
	 * @return list of segments in the order they occur in the original text, with their original casing
	 */
	public static List<MatchSegment> findMatchingPositions(String originalText, String[] words, boolean ignoreCase) {
		List<Match> matches = new ArrayList<>();		
		String text = originalText;

        // Create a case-insensitive text if needed
        if (ignoreCase) {
            // Indexes found in the lowered text are used on originalText, so both must keep the
            // same length.
            text = text.toLowerCase();
        }

        // Find all occurrences of all matching words
        for (String word : words) {
            // Convert the word to lowercase if ignoring case
            String matchingWord = ignoreCase? word.toLowerCase() : word;
            int matchingWordLen = matchingWord.length();
            // An empty word would match everywhere forever
            if (matchingWordLen == 0) {
            	continue;
            }

            // Find all occurrences of the matching word
            int index = text.indexOf(matchingWord);
            // Searching again from index+1 also finds overlapping occurrences: "aa" in "aaa" is
            // found at 0 and 1.
            while (index >= 0) {
            	String segment = originalText.substring(index, index+matchingWordLen); //with original casing
                matches.add(new Match(segment, index));
                // Continue searching for more occurrences
                index = text.indexOf(matchingWord, index + 1);
            }
        }

        //Sort matches by their first occurrence in the original text
        matches.sort((m1,m2) -> {
        	if(m1.mStart!=m2.mStart) {
        		//Start later => later in list
	        	return Integer.compare(m1.mStart, m2.mStart);
	        } else {
	        	//Same start => longer first in list
	        	return Integer.compare(m2.mWord.length(), m1.mWord.length());
	        }
        });
        
        //Based on matches, create segments on the original text
        int lastIndex = 0;
        List<MatchSegment> segments = new ArrayList<>();
        //Add the matches in the given order ignoring all matches after they have already been covered
        for(Match match: matches) {
        	//Check if match could apply
        	if(match.mStart>=lastIndex) {
	        	//Add everything before the match (i.e. unmatched)
	        	if(match.mStart>lastIndex) {
	        		segments.add(new MatchSegment(false, originalText.substring(lastIndex, match.mStart)));
	        	}
	        	//Add the match
	        	segments.add(new MatchSegment(true, match.mWord));
	        	// Later matches starting before lastIndex are dropped, even if they reach further.
	        	// With "abcd" and words "abc" and "bcd", "bcd" is dropped and "d" stays unmatched.
	        	lastIndex=match.mStart+match.mWord.length();
	        }
        }
        //Add everything after the last match (i.e. unmatched)
        if (lastIndex < text.length()) {
        	segments.add(new MatchSegment(false, originalText.substring(lastIndex)));
        }

        return segments;
	}

	
	/**
	 * Get a score from 0 to 100 comparing two Mfr and Mfr Num composites
	 */
	public static double getMfrAndMfrNumMatchingScore(String mfr1, String mfrNum1, String mfr2, String mfrNum2) {
    	//Compute score for Mfr and get the best between using the whole string and the first word only ("Panasonic" ==> "Panasonic Electronic..." or "Panasonic Corporation")
        double scoreMfr = TlnStringUtils.getNormalizedJaroWinklerDistance(mfr1, mfr2);
		// The first-word comparison is tried only below 90, and the higher of the two scores is
		// kept.
		if(scoreMfr <90) {
			String mfrFirstWord1 = mfr1.split(" ")[0];
			String mfrFirstWord2 = mfr2.split(" ")[0];
			double scoreMfrFirstWord = TlnStringUtils.getNormalizedJaroWinklerDistance(mfrFirstWord1, mfrFirstWord2);
			if(scoreMfr<scoreMfrFirstWord) {
				scoreMfr = scoreMfrFirstWord;
			}
		}
        double scoreMfrNum = TlnStringUtils.getNormalizedJaroWinklerDistance(mfrNum1, mfrNum2);
       
		//Weighted average (MfrNum is more important)
		double mfrWeight = 0.3;
		double mfrNumWeight = 0.7;
		// The weights sum to 1, so the result stays in the scale of the inputs. For example, Mfr
		// 80 and MfrNum 100 give 24 + 70 = 94.
		return scoreMfr*mfrWeight + scoreMfrNum*mfrNumWeight;
	}

    private static double getNormalizedJaroWinklerDistance(String txt1, String txt2) {
    	// Both sides are lowercased so case never changes the score.
    	return (1-sJaroWinkleratchingScore.apply(txt1.toLowerCase(),txt2.toLowerCase()))*100.0;
    }	
    
    // Helper method to remove suffix
    public static String removeSuffix(String input, String suffix) {
        if (input != null && input.endsWith(suffix)) {
            return input.substring(0, input.length() - suffix.length());
        }
        return input;
    }
    
    public static String htmlToPlainText(String html) {
        // Links are rewritten before all other tags are removed, so their href text survives.
        // Blank lines are collapsed at the end.
        if (html == null) return "";

        // Convert <a href='...'>Text</a> → Text (url)
        html = html.replaceAll("(?i)<a\\s+[^>]*href\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>(.*?)</a>", "$2 ($1)");

        // Replace <br> and <p> tags with line breaks
        html = html.replaceAll("(?i)<br\\s*/?>", "\n")
                   .replaceAll("(?i)</p>", "\n")
                   .replaceAll("(?i)<p>", "");

        // Remove any other HTML tags
        html = html.replaceAll("<[^>]+>", "");

        // Decode common HTML entities
        html = html.replace("&nbsp;", " ");

        // Clean up multiple line breaks and trim
        html = html.replaceAll("[\\n\\r]+", "\n").trim();

        return html;
    }    
    
}
