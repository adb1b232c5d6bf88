/*
 * Stand-in for the ad SDK (an ad service), which no registry serves: only the members the ad
 * adapter uses.
 */
package cn.sirius.nga.properties;

/**
 * What onReadyAd hands over: the player of one loaded ad.
 */
public interface NGAdController {
}
