// Stand-in for JRAW (not reachable from any registry), written for this project: who distinguished a contribution.
package net.dean.jraw.models;

public enum DistinguishedStatus { NORMAL, MODERATOR, ADMIN, SPECIAL }
