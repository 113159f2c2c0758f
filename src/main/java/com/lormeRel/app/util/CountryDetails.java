package com.lormeRel.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * @ClassName :CountryDetails.java
 * @Description :Names of the countries the device knows.
 */
public class CountryDetails {

    /**
     * @MethodName : getCountry.
     * @Description :Returns the English names of all ISO countries, sorted.
     */
    public ArrayList<String> getCountry() {
        ArrayList<String> loCountries = new ArrayList<>();
        for (String lsCode : Locale.getISOCountries()) {
            String lsName = new Locale("", lsCode).getDisplayCountry(Locale.ENGLISH);
            if (lsName.length() > 0 && !loCountries.contains(lsName)) {
                loCountries.add(lsName);
            }
        }
        Collections.sort(loCountries);
        return loCountries;
    }
}
