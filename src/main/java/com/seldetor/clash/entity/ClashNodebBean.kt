/*
 * A named entry with a delay that stays mutable, so a newer measurement can replace it in place.
 */
package com.seldetor.clash.entity

class ClashNodebBean(val name: String, var delay: Int)
