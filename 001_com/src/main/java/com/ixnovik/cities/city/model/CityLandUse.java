package com.ixnovik.cities.city.model;

/** Land use of a city chunk. */
public enum CityLandUse {
    BUILDING,
    STREET,
    FOOTPATH,
    PARKING,
    PLAZA,
    PARK,
    EMPTY
}
