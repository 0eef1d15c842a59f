package fast.vappsstudio.browser;

import android.net.Uri;

public class TranslateUrlProvider {
    /**
     * Maps a language index to a translate.google.com page that shows url translated into that
     * language. sl=auto lets the service detect the source language, and hl is left empty.
     */
    public String buildTranslateUrl(int languageIndex, String url) {
        url = Uri.encode(url);
        // The index is the position in an alphabetical list of English language names, from 0
        // (Afrikaans) to 103 (Zulu). Adding or removing a case shifts every later index, so any
        // stored or displayed selection would then point at a different language.
        switch (languageIndex) {
            // Every case differs only in the tl value. For example, index 26 gives tl=fr and
            // index 21 gives tl=en.
            case 0: // Afrikaans (af)
                // url is appended encoded, after u=, so its own '&' and '#' stay in it. A null url
                // is appended as the text "null" by Java string concatenation.
                return "https://translate.google.com/translate?hl=&sl=auto&tl=af&u=" + url;
            case 1: // Albanian (sq)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=sq&u=" + url;
            case 2: // Amharic (am)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=am&u=" + url;
            case 3: // Arabic (ar)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ar&u=" + url;
            case 4: // Armenian (hy)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=hy&u=" + url;
            case 5: // Azerbaijani (az)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=az&u=" + url;
            case 6: // Basque (eu)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=eu&u=" + url;
            case 7: // Belarusian (be)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=be&u=" + url;
            case 8: // Bengali (bn)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=bn&u=" + url;
            case 9: // Bosnian (bs)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=bs&u=" + url;
            case 10: // Bulgarian (bg)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=bg&u=" + url;
            case 11: // Catalan (ca)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ca&u=" + url;
            case 12: // Cebuano (ceb)
                // Not every tl code has two letters. Cebuano, Hawaiian and Hmong use three-letter
                // codes.
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ceb&u=" + url;
            case 13: // Chichewa (ny)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ny&u=" + url;
            case 14: // Chinese Simplified (zh-CN)
                // The two Chinese scripts are told apart only by the region suffix, so zh-CN and
                // zh-TW are distinct targets.
                return "https://translate.google.com/translate?hl=&sl=auto&tl=zh-CN&u=" + url;
            case 15: // Chinese Traditional (zh-TW)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=zh-TW&u=" + url;
            case 16: // Corsican (co)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=co&u=" + url;
            case 17: // Croatian (hr)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=hr&u=" + url;
            case 18: // Czech (cs)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=cs&u=" + url;
            case 19: // Danish (da)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=da&u=" + url;
            case 20: // Dutch (nl)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=nl&u=" + url;
            case 21: // English (en)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=en&u=" + url;
            case 22: // Esperanto (eo)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=eo&u=" + url;
            case 23: // Estonian (et)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=et&u=" + url;
            case 24: // Filipino (tl)
                // Filipino is sent as tl here, so this value is the code the service expects, not
                // the language name.
                return "https://translate.google.com/translate?hl=&sl=auto&tl=tl&u=" + url;
            case 25: // Finnish (fi)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=fi&u=" + url;
            case 26: // French (fr)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=fr&u=" + url;
            case 27: // Frisian (fy)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=fy&u=" + url;
            case 28: // Galician (gl)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=gl&u=" + url;
            case 29: // Georgian (ka)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ka&u=" + url;
            case 30: // German (de)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=de&u=" + url;
            case 31: // Greek (el)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=el&u=" + url;
            case 32: // Gujarati (gu)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=gu&u=" + url;
            case 33: // Haitian Creole (ht)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ht&u=" + url;
            case 34: // Hausa (ha)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ha&u=" + url;
            case 35: // Hawaiian (haw)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=haw&u=" + url;
            case 36: // Hebrew (iw)
                // Hebrew is sent as iw here, not he.
                return "https://translate.google.com/translate?hl=&sl=auto&tl=iw&u=" + url;
            case 37: // Hindi (hi)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=hi&u=" + url;
            case 38: // Hmong (hmn)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=hmn&u=" + url;
            case 39: // Hungarian (hu)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=hu&u=" + url;
            case 40: // Icelandic (is)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=is&u=" + url;
            case 41: // Igbo (ig)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ig&u=" + url;
            case 42: // Indonesian (id)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=id&u=" + url;
            case 43: // Irish (ga)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ga&u=" + url;
            case 44: // Italian (it)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=it&u=" + url;
            case 45: // Japanese (ja)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ja&u=" + url;
            case 46: // Javanese (jw)
                // Javanese is sent as jw here, not jv.
                return "https://translate.google.com/translate?hl=&sl=auto&tl=jw&u=" + url;
            case 47: // Kannada (kn)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=kn&u=" + url;
            case 48: // Kazakh (kk)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=kk&u=" + url;
            case 49: // Khmer (km)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=km&u=" + url;
            case 50: // Korean (ko)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ko&u=" + url;
            case 51: // Kurdish (ku)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ku&u=" + url;
            case 52: // Kyrgyz (ky)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ky&u=" + url;
            case 53: // Lao (lo)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=lo&u=" + url;
            case 54: // Latin (la)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=la&u=" + url;
            case 55: // Latvian (lv)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=lv&u=" + url;
            case 56: // Lithuanian (lt)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=lt&u=" + url;
            case 57: // Luxembourgish (lb)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=lb&u=" + url;
            case 58: // Macedonian (mk)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=mk&u=" + url;
            case 59: // Malagasy (mg)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=mg&u=" + url;
            case 60: // Malay (ms)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ms&u=" + url;
            case 61: // Malayalam (ml)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ml&u=" + url;
            case 62: // Maltese (mt)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=mt&u=" + url;
            case 63: // Maori (mi)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=mi&u=" + url;
            case 64: // Marathi (mr)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=mr&u=" + url;
            case 65: // Mongolian (mn)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=mn&u=" + url;
            case 66: // Myanmar (Burmese) (my)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=my&u=" + url;
            case 67: // Nepali (ne)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ne&u=" + url;
            case 68: // Norwegian (no)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=no&u=" + url;
            case 69: // Pashto (ps)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ps&u=" + url;
            case 70: // Persian (fa)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=fa&u=" + url;
            case 71: // Polish (pl)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=pl&u=" + url;
            case 72: // Portuguese (pt)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=pt&u=" + url;
            case 73: // Punjabi (pa)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=pa&u=" + url;
            case 74: // Romanian (ro)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ro&u=" + url;
            case 75: // Russian (ru)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ru&u=" + url;
            case 76: // Samoan (sm)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=sm&u=" + url;
            case 77: // Scots Gaelic (gd)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=gd&u=" + url;
            case 78: // Serbian (sr)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=sr&u=" + url;
            case 79: // Sesotho (st)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=st&u=" + url;
            case 80: // Shona (sn)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=sn&u=" + url;
            case 81: // Sindhi (sd)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=sd&u=" + url;
            case 82: // Sinhala (si)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=si&u=" + url;
            case 83: // Slovak (sk)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=sk&u=" + url;
            case 84: // Slovenian (sl)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=sl&u=" + url;
            case 85: // Somali (so)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=so&u=" + url;
            case 86: // Spanish (es)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=es&u=" + url;
            case 87: // Sundanese (su)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=su&u=" + url;
            case 88: // Swahili (sw)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=sw&u=" + url;
            case 89: // Swedish (sv)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=sv&u=" + url;
            case 90: // Tajik (tg)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=tg&u=" + url;
            case 91: // Tamil (ta)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ta&u=" + url;
            case 92: // Telugu (te)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=te&u=" + url;
            case 93: // Thai (th)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=th&u=" + url;
            case 94: // Turkish (tr)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=tr&u=" + url;
            case 95: // Ukrainian (uk)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=uk&u=" + url;
            case 96: // Urdu (ur)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=ur&u=" + url;
            case 97: // Uzbek (uz)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=uz&u=" + url;
            case 98: // Vietnamese (vi)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=vi&u=" + url;
            case 99: // Welsh (cy)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=cy&u=" + url;
            case 100: // Xhosa (xh)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=xh&u=" + url;
            case 101: // Yiddish (yi)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=yi&u=" + url;
            case 102: // Yoruba (yo)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=yo&u=" + url;
            case 103: // Zulu (zu)
                return "https://translate.google.com/translate?hl=&sl=auto&tl=zu&u=" + url;
            // Any index outside 0 to 103, including negative ones, yields an empty string rather
            // than a URL. Callers must check for that before loading it.
            default:
                return "";
        }
    }
}
