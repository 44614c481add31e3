/*
 * Holds one immutable name string and defines no behaviour of its own.
 */
package com.example.citychapter

class EnvList2Model(val name: String)
