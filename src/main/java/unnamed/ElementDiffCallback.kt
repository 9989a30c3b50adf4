/*
 * Tells DiffUtil how an old and a new list of PasswordListItem differ. The size methods count a
 * null list as empty. Items match when their id fields are equal, and their contents match when
 * the items are equal by ==. A null list, or either index past the end of its list, makes both
 * checks return false instead of throwing.
 */
package unnamed

import androidx.recyclerview.widget.DiffUtil

/*
  Compares two lists of 'PasswordListItem' objects.
*/
class ElementDiffCallback(var oldList: List<PasswordListItem>?,
                          var newList: List<PasswordListItem>?) : DiffUtil.Callback() {

    override fun getOldListSize(): Int { return if (this.oldList != null) this.oldList!!.size else 0 }

    override fun getNewListSize(): Int { return if (this.newList!= null) this.newList!!.size else 0 }

    /**
     * i2 indexes oldList and i1 indexes newList, following DiffUtil's order of old position first.
     * areItemsTheSame uses the same pairing.
     */
    override fun areContentsTheSame(i2: Int, i1: Int): Boolean {
        // two items are the same if they are equal
        return if(this.newList != null) {
            if (i1 < this.newList!!.size) {
                if (this.oldList != null) {
                    if (i2 < this.oldList!!.size) {
                        this.newList!![i1] == this.oldList!![i2]
                    } else false
                } else false
            } else false
        } else false
    }

    override fun areItemsTheSame(i2: Int, i1: Int): Boolean {
        // two items match if they have the same id
        return if (this.newList != null) {
            if (i1 < this.newList!!.size) {
                if (this.oldList != null) {
                    if (i2 < this.oldList!!.size) {
                        this.newList!![i1].id == this.oldList!![i2].id
                    } else false
                } else false
            } else false
        } else false
    }

}
