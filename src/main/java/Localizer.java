/*
 * Turns source text and numeric codes into display strings. translate looks text up in a table
 * read once from the bundled resource /resource/languages.txt, which holds one "key:value" pair
 * per line, and falls back to the input text when there is no entry. getMessage, getHint and
 * getCaption are fixed switches from integer codes to indices passed to Strings.getString, and
 * they return null for codes they don't list. The translation table is static state shared by
 * every caller: the first translate call fills it and later calls reuse it. The three code mappers
 * keep no state and never touch that table.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * All members are static, so callers use the class name and never need an instance.
 */
public final class Localizer {

    /**
     * Translations read from /resource/languages.txt, keyed by the source text.
     * Loaded lazily on first use.
     */
    private static Hashtable translations;

    /**
     * Returns the stored translation of text, or text itself when there is no entry. Keys are
     * trimmed when they are loaded, so a file line "  Save : Store " matches translate("Save") but
     * not translate(" Save").
     */
    public static String translate(String text) {
        // The table is loaded only while it is still null. Once loading has run, later calls skip
        // straight to the lookup.
        if (translations == null) {
            InputStream is = null;
            try {
                // The table is created before any reading starts. If reading then stops with an
                // IOException, later calls still find a non-null table and use whatever pairs were
                // stored up to that point, without reading the file again.
                translations = new Hashtable();
                is = Localizer.class.getResourceAsStream("/resource/languages.txt");
                // Characters are decoded as UTF-8 one at a time. read returns -1 at end of stream,
                // and that ends the loop below.
                Utf8Reader uin = new Utf8Reader(is);
                // buf collects the characters of the current key or value. key and value hold the
                // two halves of a pair until both are set.
                StringBuffer buf = new StringBuffer();
                String key = null;
                String value = null;
                for (int i = uin.read(); i != -1; i = uin.read()) {
                    switch (i) {
                        // A colon ends the key: the text gathered since the last separator becomes
                        // key, and buf is cleared for the value. A second colon on one line
                        // replaces key, so "a:b:c" is stored as b→c, and a value can't hold a
                        // colon.
                        case ':':
                            key = buf.toString();
                            buf.setLength(0);
                            break;

                        // Carriage returns never reach buf, so files with CRLF line ends give the
                        // same pairs as files with LF only.
                        case '\r':
                            // discard
                            break;

                        // A newline ends the value, whether or not a key was read on that line.
                        case '\n':
                            value = buf.toString();
                            buf.setLength(0);
                            break;

                        default:
                            buf.append((char) i);
                            break;
                    }
                    // This check runs after every character, so a pair is stored at the newline
                    // that completes it. For "Save : Store\r\n" the pair is "Save"→"Store". Both
                    // halves are then reset so the next line starts fresh. A repeated key replaces
                    // the earlier value, because Hashtable.put overwrites it.
                    if (key != null && value != null) {
                        translations.put(key.trim(), value.trim());
                        key = null;
                        value = null;
                    }
                }
                // Handles a last line with no newline after it: the leftover buffer becomes the
                // value for the key read before it, if that line had a colon.
                if (buf.length() != 0 && key != null) {
                    value = buf.toString();
                    translations.put(key.trim(), value.trim());
                }
            } catch (IOException ex) {
                // When reading fails, this call returns its input unchanged.
                return text;
            } finally {
                // The stream is handed to StreamCloser.closeQuietly on every path, including the
                // early return on IOException.
                StreamCloser.closeQuietly(is);
            }
        }
        // A missing entry falls back to the original text, so strings with no translation are
        // still shown as written.
        String translated = (String) translations.get(text);
        if (translated == null) {
            translated = text;
        }
        return translated;
    }

    /**
     * Maps message codes 118 through 158, each of which is listed, to a Strings index; for example
     * 130 looks up index 2. For most codes params is forwarded. Codes 143 and 150 through 158 call
     * the single-argument getString, so their params are not used. Any code outside 118–158
     * returns null.
     */
    public static String getMessage(int code, String[] params) {
        switch (code) {
            case 118:
                return Strings.getString(9, params);
            case 119:
                return Strings.getString(8, params);
            case 120:
                return Strings.getString(35, params);
            case 121:
                return Strings.getString(34, params);
            case 122:
                return Strings.getString(11, params);
            case 123:
                return Strings.getString(10, params);
            case 124:
                return Strings.getString(25, params);
            case 125:
                return Strings.getString(31, params);
            case 126:
                return Strings.getString(30, params);
            case 127:
                return Strings.getString(40, params);
            case 128:
                return Strings.getString(4, params);
            case 129:
                return Strings.getString(5, params);
            case 130:
                return Strings.getString(2, params);
            case 131:
                return Strings.getString(1, params);
            case 132:
                return Strings.getString(0, params);
            case 133:
                return Strings.getString(32, params);
            case 134:
                return Strings.getString(38, params);
            case 135:
                return Strings.getString(33, params);
            case 136:
                return Strings.getString(39, params);
            case 137:
                return Strings.getString(21, params);
            case 138:
                return Strings.getString(18, params);
            case 139:
                return Strings.getString(27, params);
            case 140:
                return Strings.getString(26, params);
            case 141:
                return Strings.getString(13, params);
            case 142:
                return Strings.getString(12, params);
            case 143:
                return Strings.getString(7);
            case 144:
                return Strings.getString(6, params);
            case 145:
                return Strings.getString(29, params);
            case 146:
                return Strings.getString(28, params);
            case 147:
                return Strings.getString(37, params);
            case 148:
                return Strings.getString(36, params);
            case 149:
                return Strings.getString(24, params);
            case 150:
                return Strings.getString(23);
            case 151:
                return Strings.getString(22);
            case 152:
                return Strings.getString(20);
            case 153:
                return Strings.getString(19);
            case 154:
                return Strings.getString(15);
            case 155:
                return Strings.getString(14);
            case 156:
                return Strings.getString(17);
            case 157:
                return Strings.getString(16);
            case 158:
                return Strings.getString(3);
            default:
                return null;
        }
    }

    /**
     * Several codes share one string: 181, 183 and 184 give index 1270, 185 gives 1271, and
     * 190–193, 195 and 200–204 give 1272. Only 1272 receives params. Codes inside these ranges
     * that are not listed, such as 182, 194 and 196–199, return null, as does every other code.
     */
    public static String getHint(int code, String[] params) {
        switch (code) {
            case 181:
                return Strings.getString(1270);
            case 183:
                return Strings.getString(1270);
            case 184:
                return Strings.getString(1270);
            case 185:
                return Strings.getString(1271);
            case 190:
                return Strings.getString(1272, params);
            case 191:
                return Strings.getString(1272, params);
            case 192:
                return Strings.getString(1272, params);
            case 193:
                return Strings.getString(1272, params);
            case 195:
                return Strings.getString(1272, params);
            case 200:
                return Strings.getString(1272, params);
            case 201:
                return Strings.getString(1272, params);
            case 202:
                return Strings.getString(1272, params);
            case 203:
                return Strings.getString(1272, params);
            case 204:
                return Strings.getString(1272, params);
            default:
                return null;
        }
    }

    /**
     * A caption is found by one of two paths. Keys from 24 up to 525 set id and break to the
     * shared lookup at the end. Keys 1220 through 1243 return their string at once. Keys that are
     * not listed return null.
     */
    public static String getCaption(int key) {
        // Every case that breaks out of the switch assigns id first, and default returns null, so
        // this starting 0 is never looked up.
        int id = 0;
        switch (key) {
            case 24:
                id = 673;
                break;
            case 25:
                id = 676;
                break;
            case 26:
                id = 675;
                break;
            case 27:
                id = 680;
                break;
            case 130:
                id = 198;
                break;
            case 131:
                id = 199;
                break;
            case 132:
                id = 200;
                break;
            case 133:
                id = 196;
                break;
            case 134:
                id = 195;
                break;
            case 135:
                id = 197;
                break;
            case 139:
                id = 190;
                break;
            case 159:
                id = 192;
                break;
            case 163:
                id = 194;
                break;
            case 188:
                id = 211;
                break;
            case 189:
                id = 204;
                break;
            case 190:
                id = 205;
                break;
            case 252:
                id = 212;
                break;
            case 268:
                id = 193;
                break;
            case 269:
                id = 207;
                break;
            case 272:
                id = 191;
                break;
            case 273:
                id = 201;
                break;
            case 275:
                id = 203;
                break;
            case 276:
                id = 208;
                break;
            case 277:
                id = 213;
                break;
            case 278:
                id = 210;
                break;
            case 279:
                id = 209;
                break;
            case 280:
                id = 206;
                break;
            case 281:
                id = 202;
                break;
            case 400:
                id = 76;
                break;
            case 401:
                id = 77;
                break;
            case 402:
                id = 78;
                break;
            case 403:
                id = 1039;
                break;
            case 404:
                id = 1062;
                break;
            case 405:
                id = 1058;
                break;
            case 406:
                id = 1056;
                break;
            case 407:
                id = 1069;
                break;
            case 408:
                id = 1042;
                break;
            case 409:
                id = 1041;
                break;
            case 410:
                id = 1051;
                break;
            case 411:
                id = 1050;
                break;
            case 412:
                id = 1053;
                break;
            case 413:
                id = 1064;
                break;
            case 414:
                id = 1045;
                break;
            case 415:
                id = 1049;
                break;
            case 416:
                id = 1048;
                break;
            case 417:
                id = 1057;
                break;
            case 418:
                id = 1060;
                break;
            case 419:
                id = 1043;
                break;
            case 420:
                id = 1061;
                break;
            case 421:
                id = 1065;
                break;
            case 422:
                id = 1066;
                break;
            case 423:
                id = 1052;
                break;
            case 424:
                id = 1046;
                break;
            case 425:
                id = 1275;
                break;
            case 426:
                id = 1276;
                break;
            case 427:
                id = 1277;
                break;
            case 428:
                id = 1278;
                break;
            case 429:
                id = 1279;
                break;
            case 430:
                id = 1280;
                break;
            case 431:
                id = 1281;
                break;
            case 432:
                id = 1282;
                break;
            case 433:
                id = 1283;
                break;
            case 434:
                id = 1284;
                break;
            case 435:
                id = 1285;
                break;
            case 436:
                id = 1286;
                break;
            case 437:
                id = 681;
                break;
            case 438:
                id = 677;
                break;
            case 439:
                id = 678;
                break;
            case 440:
                id = 674;
                break;
            case 441:
                id = 679;
                break;
            case 442:
                id = 79;
                break;
            case 443:
                id = 1054;
                break;
            case 444:
                id = 1063;
                break;
            case 445:
                id = 1055;
                break;
            case 446:
                id = 219;
                break;
            case 447:
                id = 223;
                break;
            case 448:
                id = 1047;
                break;
            case 449:
                id = 111;
                break;
            case 450:
                id = 837;
                break;
            case 451:
                id = 1059;
                break;
            case 452:
                id = 826;
                break;
            case 453:
                id = 827;
                break;
            case 454:
                id = 825;
                break;
            case 455:
                id = 822;
                break;
            case 456:
                id = 823;
                break;
            case 457:
                id = 824;
                break;
            case 458:
                id = 52;
                break;
            case 459:
                id = 50;
                break;
            case 460:
                id = 51;
                break;
            case 461:
                id = 696;
                break;
            case 462:
                id = 695;
                break;
            case 463:
                id = 699;
                break;
            case 464:
                id = 693;
                break;
            case 465:
                id = 691;
                break;
            case 466:
                id = 692;
                break;
            case 467:
                id = 694;
                break;
            case 468:
                id = 700;
                break;
            case 469:
                id = 698;
                break;
            case 470:
                id = 697;
                break;
            case 471:
                id = 690;
                break;
            case 472:
                id = 701;
                break;
            case 473:
                id = 1019;
                break;
            case 474:
                id = 1017;
                break;
            case 475:
                id = 1022;
                break;
            case 476:
                id = 1018;
                break;
            case 477:
                id = 1013;
                break;
            case 478:
                id = 1021;
                break;
            case 479:
                id = 1015;
                break;
            case 480:
                id = 1014;
                break;
            case 481:
                id = 1016;
                break;
            case 482:
                id = 1020;
                break;
            case 483:
                id = 1012;
                break;
            case 484:
                id = 1011;
                break;
            case 489:
                id = 994;
                break;
            case 490:
                id = 995;
                break;
            case 491:
                id = 996;
                break;
            case 492:
                id = 840;
                break;
            case 493:
                id = 841;
                break;
            case 494:
                id = 838;
                break;
            case 495:
                id = 834;
                break;
            case 496:
                id = 833;
                break;
            case 497:
                id = 835;
                break;
            case 498:
                id = 836;
                break;
            case 499:
                id = 839;
                break;
            case 500:
                id = 47;
                break;
            case 501:
                id = 49;
                break;
            case 502:
                id = 48;
                break;
            case 503:
                id = 1044;
                break;
            case 504:
                id = 1068;
                break;
            case 505:
                id = 1040;
                break;
            case 506:
                id = 1067;
                break;
            case 507:
                id = 821;
                break;
            case 508:
                id = 820;
                break;
            case 509:
                id = 112;
                break;
            case 525:
                id = 828;
                break;
            // Keys in this block skip id and return directly; for example 1234 gives
            // getString(1298).
            case 1220:
                return Strings.getString(735);
            case 1221:
                return Strings.getString(726);
            case 1222:
                return Strings.getString(727);
            case 1223:
                return Strings.getString(706);
            case 1224:
                return Strings.getString(713);
            case 1225:
                return Strings.getString(731);
            case 1226:
                return Strings.getString(709);
            case 1227:
                return Strings.getString(722);
            case 1228:
                return Strings.getString(729);
            case 1229:
                return Strings.getString(728);
            case 1230:
                return Strings.getString(730);
            case 1231:
                return Strings.getString(707);
            case 1232:
                return Strings.getString(714);
            case 1233:
                return Strings.getString(725);
            case 1234:
                return Strings.getString(1298);
            case 1235:
                return Strings.getString(97);
            case 1236:
                return Strings.getString(95);
            case 1237:
                return Strings.getString(99);
            case 1238:
                return Strings.getString(94);
            case 1239:
                return Strings.getString(96);
            case 1240:
                return Strings.getString(733);
            case 1241:
                return Strings.getString(724);
            case 1242:
                return Strings.getString(723);
            case 1243:
                return Strings.getString(708);
            // An unlisted key, such as 28 or 510, returns null here and never reaches the shared
            // lookup below.
            default:
                return null;
        }
        // Reached only from a case that set id; for example key 24 sets id to 673 and returns
        // getString(673).
        return Strings.getString(id);
    }
}
