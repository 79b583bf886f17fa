/*
 * Stand-in for Sceneform's Renderable (com.google.ar.sceneform.rendering), which no registry here
 * serves: what a Node shows. Nothing is rendered.
 */
package com.google.ar.sceneform.rendering

abstract class Renderable internal constructor()
