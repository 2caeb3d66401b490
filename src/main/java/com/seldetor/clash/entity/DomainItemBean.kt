/*
 * One server address, shown as a row by DomainListAdapter.
 */
package com.seldetor.clash.entity

class DomainItemBean(val address: String)
