/*
 * The recharge-grade answer. RechargeInfo's list feeds VIPRechargeAdapter, which treats a null
 * list as empty.
 */
package com.seldetor.clash.net.http.entity

class RechargeInfoRsp(val code: String?, val message: String?, val data: RechargeInfo?)

class RechargeInfo(val gradeList: List<Grade>?)

class Grade(val id: Int?, val name: String?, val amount: String?)
