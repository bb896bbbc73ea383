/*
 * Wraps a string-keyed map of SevenTVEmotes as a private constructor parameter.
 */
package api.types.collection.seventv

class UserConnection(emote_set: Map[String, SevenTVEmotes]) {

}
