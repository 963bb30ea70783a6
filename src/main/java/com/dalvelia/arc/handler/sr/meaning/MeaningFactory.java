/*
 * Provides display meanings and abbreviations for schema^code keys in two languages, EN and DE.
 * Each language is loaded once, when the class initialises, from its own classpath resource by a
 * MeaningCodesParser into a Language holder. Lookups split the key at its first caret and then
 * read that schema's inner map, and failures come back as text messages rather than exceptions.
 * getCoding packages the split key together with its meaning.
 */
package com.dalvelia.arc.handler.sr.meaning;

import com.dalvelia.arc.handler.sr.tree.Coding;

import java.util.HashMap;
import java.util.Map;

public class MeaningFactory {
    protected static final MeaningFactory instance = new MeaningFactory();
    public static MeaningFactory getInstance() {
        return instance;
    }
    protected class Language {
        protected Map<String,Map<String,String>> meanings;
        protected Map<String,Map<String,String>> abbrevs;
        protected Language() {
            meanings = new HashMap<String,Map<String,String>>();
            abbrevs  = new HashMap<String,Map<String,String>>();
        }
    }
    protected Map<String,Language> languages;
    protected static final String DefLanguage = "EN";
    protected MeaningFactory() {
        languages = new HashMap<String,Language>();
        Language en = new Language();
        languages.put("EN", en);
        MeaningCodesParser p = new MeaningCodesParser();
        p.read(MeaningFactory.class.getResourceAsStream("/codes_en.xml"), en.meanings, en.abbrevs);

        Language de = new Language();
        languages.put("DE", de);
        p = new MeaningCodesParser();
        p.read(MeaningFactory.class.getResourceAsStream("/codes_de.xml"), de.meanings, de.abbrevs);
    }
    public String getMeaning(final String key) {
    	return getMeaning(DefLanguage, key);
    }
    public String getMeaning(final String language, final String key) {
    	Language lang = languages.get(language);
        final int idx = key.indexOf('^');
        // idx is -1 when there is no caret and 0 when the key starts with one, so an empty schema
        // is rejected. For example, "abc^12" gives schema "abc" and code "12", and "abc^x^y" gives
        // code "x^y".
        if (idx <= 0) {
            return "Wrong key: "+key;
        }
        final String schema   = key.substring(0,idx);
        final String code     = key.substring(idx+1);
        final Map<String,String> codes = lang.meanings.get(schema);
        // An unknown schema and an unknown code both return "UNKNOWN: " followed by the full key.
        if (codes == null) {
            return "UNKNOWN: "+key;
        }
        final String meaning = codes.get(code);
        if (meaning == null) {
            return "UNKNOWN: "+key;
        }
        return meaning;
    }
    public String getMeaningAbbr(final String key) {
    	return getMeaningAbbr(DefLanguage, key);
    }
    public String getMeaningAbbr(final String language, final String key) {
    	Language lang = languages.get(language);
        final int idx = key.indexOf('^');
        if (idx <= 0) {
            return "Wrong key: "+key;
        }
        final String schema   = key.substring(0,idx);
        final String code     = key.substring(idx+1);
        final Map<String,String> codes = lang.abbrevs.get(schema);
        // When the schema or the code has no abbreviation, the full meaning is returned instead,
        // including its UNKNOWN or error text.
        if (codes == null) {
            return getMeaning(language, key);
        }
        final String meaning = codes.get(code);
        if (meaning == null) {
            return getMeaning(language, key);
        }
        return meaning;
    }
    public Coding getCoding (final String key) {
    	return getCoding(DefLanguage, key);
    }
    public Coding getCoding (final String language, final String key) {
    	final int idx = key.indexOf('^');
        if (idx <= 0) {
            // A malformed key becomes a Coding with schema ERR and the whole key as its code,
            // instead of throwing.
            return new Coding("ERR", key, "Wrong key");
        }
        String schema   = key.substring(0,idx);
        String code     = key.substring(idx+1);
        String meaning  = getMeaning(language, key);
        return new Coding(schema, code, meaning);
    }
}
