/*
 * Deep-link entry activity that adds nothing to DeepLinkActivity's inherited handling.
 */
package jp.co.ixnerex.cencplayerlib;

import player.launch.DeepLinkActivity;

public class LaunchActivity extends DeepLinkActivity
{}
