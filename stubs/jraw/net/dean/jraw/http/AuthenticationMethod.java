// Stand-in for JRAW (not reachable from any registry), written for this project: kinds of reddit OAuth apps.
package net.dean.jraw.http;

public enum AuthenticationMethod { APP }
