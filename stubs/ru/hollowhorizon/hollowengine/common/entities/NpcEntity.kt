// Stand-in for HollowEngine's NPC.
package ru.hollowhorizon.hollowengine.common.entities

class NpcEntity
