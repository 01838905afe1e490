/*
 * Country names that ensureLocalCitiesLoaded compares case-insensitively to decide whether a city
 * asset can be loaded.
 */
package com.valmelin.live.weather.forecast.widget.util;

public interface CountryList {

  String[] countries =
      new String[] {
          "Brazil",
          "China",
          "France",
          "Germany",
          "Indonesia",
          "Korea_South",
          "Malaysia",
          "Mexico",
          "Portugal",
          "Russia",
          "Spain",
          "Sweden",
          "Thailand",
          "Turkey",
          "Vietnam",
      };
}
