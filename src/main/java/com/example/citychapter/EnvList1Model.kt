/*
 * Holds one selectable country row, plus a companion value that every instance shares.
 */
package com.example.citychapter

class EnvList1Model(val docID: String, val name: String, val initial: String) {

    companion object{
        var globalVar = ""
    }

    fun setVar(x:String){
        globalVar = x
    }
    fun getVar(x:String): String{
        return globalVar
    }

}
