// Stand-in for b7_survival (com.ixnovik.survival.station.client.StationRenderer): named by b7_leistung's mixin only; its members are named by string.
package com.ixnovik.survival.station.client;

public class StationRenderer {
}
