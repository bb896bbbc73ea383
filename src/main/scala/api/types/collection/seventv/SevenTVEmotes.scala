/*
 * A class taking id, name and flags, none of them exposed as fields.
 */
package api.types.collection.seventv

class SevenTVEmotes(id: String, name: String, flags: Int) {

}
