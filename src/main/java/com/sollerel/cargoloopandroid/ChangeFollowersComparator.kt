/*
 * Orders users by the natural order of their contact names, ascending.
 */
package com.sollerel.cargoloopandroid

import classlib.IUser

class ChangeFollowersComparator : Comparator<IUser> {
    override fun compare(o1: IUser, o2: IUser): Int {
        return compareValues(o1.contactName, o2.contactName)
    }
}
