/*
 * Declares a class with no fields or methods.
 */
package api.types.collection.seventv

class SevenTVEmote {

}
