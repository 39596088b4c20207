// Stand-in for HollowEngine's script annotations.
package ru.hollowhorizon.hollowengine.common.scripting.annotations

import kotlin.reflect.KClass

annotation class Attach(val value: KClass<*>)

annotation class Import(val file: Array<String>)
