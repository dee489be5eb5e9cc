/*
 * Names ID3 tag frames as constants, each holding a three-character short identifier, a
 * four-character long identifier, or both, and recognises a frame identifier string through
 * matches, which accepts either form case-insensitively. Constants built as TypedFrameId also
 * carry the frame class that callers expect, so their find method can scan a parsed frame list and
 * return the first matching frame already cast to that class. A constant that has only one form
 * leaves the other identifier null, and matches then tests just the form that is present.
 */
package callenia.music.id3;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FrameId {
	/**
	 * Typing this constant with TextFrame lets title.find(frames) hand back a TextFrame with no
	 * cast at the call site.
	 */
	public static final TypedFrameId<TextFrame> contentGroup = new TypedFrameId<TextFrame>("TT1", "TIT1");
	public static final TypedFrameId<TextFrame> title = new TypedFrameId<TextFrame>("TT2", "TIT2");
	public static final TypedFrameId<TextFrame> subtitle = new TypedFrameId<TextFrame>("TT3", "TIT3");

	public static final TypedFrameId<TextFrame> artist = new TypedFrameId<TextFrame>("TP1", "TPE1");
	public static final TypedFrameId<TextFrame> albumArtist = new TypedFrameId<TextFrame>("TP2", "TPE2");
	public static final TypedFrameId<TextFrame> conductor = new TypedFrameId<TextFrame>("TP3", "TPE3");
	public static final TypedFrameId<TextFrame> remixer = new TypedFrameId<TextFrame>("TP4", "TPE4");

	public static final TypedFrameId<TextFrame> composer = new TypedFrameId<TextFrame>("TCM", "TCOM");
	public static final TypedFrameId<TextFrame> lyricist = new TypedFrameId<TextFrame>("TXT", "TEXT");

	public static final TypedFrameId<TextFrame> language = new TypedFrameId<TextFrame>("TLA", "TLAN");
	public static final TypedFrameId<TextFrame> genre = new TypedFrameId<TextFrame>("TCO", "TCON");
	public static final TypedFrameId<TextFrame> album = new TypedFrameId<TextFrame>("TAL", "TALB");

	/**
	 * Declared with Object, so find returns the matching frame without committing callers to any
	 * frame class.
	 */
	public static final TypedFrameId<Object> trackNumber = new TypedFrameId<Object>("TRK", "TRCK");
	public static final TypedFrameId<Object> discNumber = new TypedFrameId<Object>("TPA", "TPOS");

	/**
	 * A plain FrameId has no find method and only supports matches.
	 */
	public static final FrameId isrc = new FrameId("TRC", "TSRC");

	public static final FrameId date = new FrameId("TDA", "TDAT");
	public static final TypedFrameId<Object> year = new TypedFrameId<Object>("TYE", "TYER");
	public static final FrameId time = new FrameId("TIM", "TIME");
	public static final FrameId recordingDates = new FrameId("TRD", "TRDA");
	public static final FrameId originalYear = new FrameId("TOR", "TORY");

	public static final FrameId bpm = new FrameId("TBP", "TBPM");
	public static final TypedFrameId<TextFrame> mediaType = new TypedFrameId<TextFrame>("TMT", "TMED");
	public static final TypedFrameId<TextFrame> fileType = new TypedFrameId<TextFrame>("TFT", "TFLT");
	public static final TypedFrameId<TextFrame> copyright = new TypedFrameId<TextFrame>("TCR", "TCOP");
	public static final TypedFrameId<TextFrame> publisher = new TypedFrameId<TextFrame>("TPB", "TPUB");
	public static final TypedFrameId<TextFrame> encodedBy = new TypedFrameId<TextFrame>("TEN", "TENC");
	public static final TypedFrameId<TextFrame> encoderSettings = new TypedFrameId<TextFrame>("TSS", "TSSE");
	public static final TypedFrameId<Object> length = new TypedFrameId<Object>("TLE", "TLEN");
	public static final TypedFrameId<Object> size = new TypedFrameId<Object>("TSI", "TSIZ");
	public static final FrameId playlistDelay = new FrameId("TDY", "TDLY");
	public static final FrameId initialKey = new FrameId("TKE", "TKEY");
	public static final FrameId originalTitle = new FrameId("TOT", "TOAL");
	public static final FrameId originalFileName = new FrameId("TOF", "TOFN");
	public static final FrameId originalArtist = new FrameId("TOA", "TOPE");
	public static final FrameId originalLyricist = new FrameId("TOL", "TOLY");

	/**
	 * The one-argument constructor sees four characters here, so shortId stays null and headerSize
	 * is 12.
	 */
	public static final FrameId fileOwner = new FrameId("TOWN");
	public static final FrameId radioStationName = new FrameId("TRSN");
	public static final FrameId radioStationOwner = new FrameId("TRSO");
	/**
	 * ofSingle goes through the two-argument constructor, so this constant gets a null shortId and
	 * a headerSize of 14.
	 */
	public static final FrameId subtitleSet = ofSingle("TSST");
	public static final FrameId mood = ofSingle("TMOO");

	public static final FrameId productionCopyright = ofSingle("TPRO");
	public static final FrameId encodingTime = ofSingle("TDEN");
	public static final FrameId releaseTime = ofSingle("TDRL");
	public static final FrameId taggingTime = ofSingle("TDTG");
	public static final FrameId albumSortOrder = ofSingle("TSOA");
	public static final FrameId performerSortOrder = ofSingle("TSOP");
	public static final FrameId titleSortOrder = ofSingle("TSOT");

	public static final FrameId userText = new FrameId("TXX", "TXXX");

	public static final FrameId fileUrl = new FrameId("WAF", "WOAF");
	public static final FrameId artistUrl = new FrameId("WAR", "WOAR");
	public static final FrameId sourceUrl = new FrameId("WAS", "WOAS");
	public static final FrameId commercialUrl = new FrameId("WCM", "WCOM");
	public static final FrameId copyrightUrl = new FrameId("WCP", "WCOP");
	public static final FrameId publisherUrl = new FrameId("WPB", "WPUB");
	public static final FrameId radioStationUrl = new FrameId("WORS");
	public static final FrameId paymentUrl = new FrameId("WPAY");
	public static final FrameId userUrl = new FrameId("WXX", "WXXX");

	/**
	 * Built exactly as new FrameId("IPL", "IPLS") would be, so either identifier matches.
	 */
	public static final FrameId involvedPeople = ofPair("IPL", "IPLS");
	public static final FrameId musicianCredits = ofSingle("TMCL");
	public static final FrameId involvedPeopleList = ofSingle("TIPL");

	/**
	 * Typed with LanguageTextFrame, so lyrics.find and comment.find return that class directly.
	 */
	public static final TypedFrameId<LanguageTextFrame> lyrics = new TypedFrameId<LanguageTextFrame>("ULT", "USLT");
	public static final TypedFrameId<LanguageTextFrame> comment = new TypedFrameId<LanguageTextFrame>("COM", "COMM");
	public static final FrameId termsOfUse = new FrameId("USER");
	public static final FrameId uniqueFileId = new FrameId("UFI", "UFID");
	
	public static final FrameId cdId = new FrameId("MCI", "MCDI");
	public static final FrameId eventTiming = new FrameId("ETC", "ETCO");
	public static final FrameId mpegLookup = new FrameId("MLL", "MLLT");
	public static final FrameId syncedTempo = new FrameId("STC", "SYTC");
	public static final TypedFrameId<SyncedTextFrame> syncedLyrics = new TypedFrameId<SyncedTextFrame>("SLT", "SYLT");
	public static final FrameId volumeAdjustment = ofPair("RVA", "RVAD");
	public static final FrameId volumeAdjustment2 = ofSingle("RVA2");
	public static final FrameId equalisation = ofPair("EQU", "EQUA");
	public static final FrameId equalisation2 = ofSingle("EQU2");
	public static final FrameId reverb = new FrameId("REV", "RVRB");

	public static final FrameId attachedPicture = new FrameId("PIC", "APIC");
	public static final FrameId generalObject = new FrameId("GEO", "GEOB");
	public static final FrameId playCount = new FrameId("CNT", "PCNT");
	public static final FrameId popularimeter = new FrameId("POP", "POPM");
	public static final FrameId recommendedBufferSize = new FrameId("BUF", "RBUF");

	/**
	 * Three characters, so this id becomes the shortId with a null longId, and only "CRM" matches.
	 */
	public static final FrameId encryptedMetaFrame = new FrameId("CRM");
	public static final FrameId audioEncryption = new FrameId("CRA", "AENC");
	public static final FrameId linkedInfo = new FrameId("LNK", "LINK");
	public static final FrameId position = new FrameId("POSS");
	public static final FrameId commercial = new FrameId("COMR");
	public static final FrameId encryptionMethod = new FrameId("ENCR");
	public static final FrameId groupId = new FrameId("GRID");
	public static final FrameId privateData = new FrameId("PRIV");

	public static final FrameId ownership = new FrameId("OWNE");
	public static final FrameId signature = ofSingle("SIGN");
	public static final FrameId seek = ofSingle("SEEK");
	public static final FrameId audioSeekPoint = ofSingle("ASPI");

	/**
	 * The same as the two-argument constructor.
	 */
	private static FrameId ofPair(String shortId, String longId) {
		return new FrameId(shortId, longId);
	}

	private static FrameId ofSingle(String longId) {
		// Passing null as shortId makes matches ignore the short form, so only longId can match.
		return new FrameId(null, longId);
	}

	/**
	 * Adds a frame class to FrameId so that lookups in a frame list can return that class
	 * directly.
	 */
	public static class TypedFrameId<TFrame> extends FrameId {
		public TypedFrameId(String shortId, String longId) {
			super(shortId, longId);
		}

		/**
		 * Because of erasure, the cast in find is unchecked, so a matching frame of another class
		 * only fails with ClassCastException where the caller assigns the result.
		 */
		@SuppressWarnings("unchecked")
		public TFrame find(List<Id3Frame> frames) {
			Iterator<Id3Frame> iterator = frames.iterator();
			while (iterator.hasNext()) {
				Id3Frame frame = iterator.next();
				if (matches(frame.frameId)) {
					return (TFrame) frame;
				}
			}

			return null;
		}
	}

	public FrameId(String shortId, String longId) {
		// Set to 14 whatever the identifier lengths, unlike the one-argument constructor.
		headerSize = 14;

		this.shortId = shortId;
		this.longId = longId;
	}

	// A three-character id is stored as the short id, a four-character id as the long id
	public FrameId(String id) {
		// A null id throws NullPointerException here. Any length other than 3 or 4 leaves both ids
		// null and headerSize 0, so matches then always returns false.
		switch (id.length()) {
		case 3:
			headerSize = 14;
			this.shortId = id;
			this.longId = null;
			break;

		case 4:
			headerSize = 12;
			this.shortId = null;
			this.longId = id;
			break;

		default:
			break;
		}
	}

	public boolean matches(String id) {
		// equalsIgnoreCase returns false for a null argument, so matches(null) is false. Example:
		// title.matches("tit2") and title.matches("TT2") are both true, while
		// title.matches("TIT1") is false.
		return (longId != null && longId.equalsIgnoreCase(id))
				|| (shortId != null && shortId.equalsIgnoreCase(id));
	}

	/**
	 * Holds 14 or 12, depending on which constructor ran and the id length given.
	 */
	protected int headerSize;
	/**
	 * These public fields can be reassigned, which changes what matches accepts for every holder
	 * of the shared constant.
	 */
	public String shortId;
	public String longId;
	private static Map<String, FrameId> byName = null;
}
