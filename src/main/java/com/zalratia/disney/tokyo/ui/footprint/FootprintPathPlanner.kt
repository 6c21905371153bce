/*
 * Holds fixed positions for attraction ids as fractions of the image's width and height, and
 * orders a set of ids into a route between them. planRoute starts at the lowest point on the image
 * and repeatedly moves to the remaining point that keeps the direction of travel straightest,
 * first taking in any points that lie in almost the same direction but are clearly closer.
 * distance and angle are shared with FootprintGenerator, which uses angle to choose between sharp
 * corners and curves. getPosition and planRoute read the same table, so every id in a route has a
 * position.
 */
package com.zalratia.disney.tokyo.ui.footprint

import android.graphics.PointF
import com.bosphere.logger.Logger
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.sqrt

class FootprintPathPlanner {

    companion object {

        private val tag = FootprintPathPlanner::class.java.simpleName
        /**
         * Ids with no entry are dropped by planRoute, and getPosition returns null for them.
         */
        private val positions = mapOf(
                "151" to PointF(0.531F, 0.457F),
                "152" to PointF(0.3667F, 0.5653F),
                "153" to PointF(0.2641F, 0.5653F),
                "154" to PointF(0.2134F, 0.5102F),
                "155" to PointF(0.3796F, 0.4299F),
                "156" to PointF(0.2896F, 0.4565F),
                "157" to PointF(0.2088F, 0.3995F),
                "158" to PointF(0.31F, 0.3593F),
                "159" to PointF(0.3444F, 0.2676F),
                "160" to PointF(0.1472F, 0.318F),
                "161" to PointF(0.2491F, 0.2787F),
                "162" to PointF(0.2861F, 0.1185F),
                "163" to PointF(0.2134F, 0.187F),
                "164" to PointF(0.3903F, 0.3079F),
                "165" to PointF(0.4458F, 0.3213F),
                "166" to PointF(0.506F, 0.3616F),
                "167" to PointF(0.6005F, 0.3472F),
                "168" to PointF(0.6569F, 0.3079F),
                "169" to PointF(0.4255F, 0.2199F),
                "170" to PointF(0.519F, 0.2273F),
                "171" to PointF(0.4292F, 0.1204F),
                "172" to PointF(0.5731F, 0.1269F),
                "173" to PointF(0.6144F, 0.2199F),
                "174" to PointF(0.7069F, 0.2278F),
                "175" to PointF(0.7616F, 0.1065F),
                "176" to PointF(0.8736F, 0.2343F),
                "178" to PointF(0.894F, 0.325F),
                "179" to PointF(0.8537F, 0.3981F),
                "180" to PointF(0.8236F, 0.325F),
                "181" to PointF(0.7875F, 0.2681F),
                "183" to PointF(0.7616F, 0.4444F),
                "184" to PointF(0.8134F, 0.5282F),
                "185" to PointF(0.6769F, 0.5282F),
                "189" to PointF(0.6667F, 0.6426F),
                "191" to PointF(0.5F, 0.5653F),
                "194" to PointF(0.7565F, 0.331F),
                "195" to PointF(0.6569F, 0.4278F),
                "201" to PointF(0.7264F, 0.2866F),
                "218" to PointF(0.2083F, 0.6981F),
                "220" to PointF(0.7995F, 0.0921F),
                "221" to PointF(0.6264F, 0.2597F),
                "222" to PointF(0.4991F, 0.1028F),
                "223" to PointF(0.4801F, 0.3495F),
                "224" to PointF(0.6477F, 0.4486F),
                "226" to PointF(0.8829F, 0.2745F),
                "227" to PointF(0.6556F, 0.55F),
                "228" to PointF(0.2935F, 0.4037F),
                "229" to PointF(0.606F, 0.1616F),
                "230" to PointF(0.4171F, 0.6005F),
                "231" to PointF(0.4338F, 0.2329F),
                "232" to PointF(0.2935F, 0.6009F),
                "233" to PointF(0.281F, 0.5023F),
                "234" to PointF(0.306F, 0.244F),
                "235" to PointF(0.8616F, 0.1727F),
                "236" to PointF(0.8792F, 0.3764F),
                "237" to PointF(0.6801F, 0.2088F),
                "238" to PointF(0.7259F, 0.3602F),
                "239" to PointF(0.5546F, 0.3296F),
                "240" to PointF(0.5421F, 0.2449F),
                "241" to PointF(0.6366F, 0.33514F),
                "242" to PointF(0.6907F, 0.0917F),
                "243" to PointF(0.1F, 0.6009F),
                "244" to PointF(0.4995F, 0.4588F),
                "246" to PointF(0.1681F, 0.4588F),
                "247" to PointF(0.3407F, 0.1259F)
        )

        /**
         * Euclidean distance in the same fractional units as the positions, computed in double
         * precision.
         */
        fun distance(p1: PointF, p2: PointF): Double {
            val x = (p1.x - p2.x).toDouble()
            val y = (p1.y - p2.y).toDouble()
            return sqrt(x * x + y * y)
        }

        /**
         * Returns the angle at pointB between the directions to pointA and pointC, in radians from
         * 0 to π, by the law of cosines; π means the three points lie on a straight line with B in
         * the middle.
         */
        fun angle(pointA: PointF, pointB: PointF, pointC: PointF): Double {
            val b = distance(pointB, pointC)
            val c = distance(pointA, pointC)
            val a = distance(pointA, pointB)
            return acos((a * a + b * b - c * c) / (2 * a * b))
        }
    }

    fun getPosition(id: String): PointF? {
        return positions[id]
    }

    fun planRoute(ids: List<String>): List<String> {
        // Keeps only ids with a known position, in input order; a repeated id is kept once.
        val posMap = LinkedHashMap<String, PointF>(ids.size)
        for (id in ids) {
            positions[id]?.let {
                posMap[id] = it
            }
        }

        // With zero or one placed id there is nothing to order, so the list is returned as is.
        if (posMap.size < 2) {
            return posMap.keys.toList()
        }

        val route = ArrayList<String>(posMap.size)

        // y座標が最大の点（同値ならx座標が最小の点）から開始し，そこから仮想の点を始点と置いて，そこへ最も大きな角度となる点へ移動する，という操作を繰り返す
        val iter = posMap.iterator()
        // Picks the start: largest y, with ties going to the smallest x. Example: of (0.2, 0.6)
        // and (0.1, 0.6009) the second wins, since 0.6009 > 0.6.
        var (key, value) = iter.next()
        while (iter.hasNext()) {
            val (currentKey, currentValue) = iter.next()
            if (currentValue.y > value.y || (currentValue.y == value.y && currentValue.x < value.x)) {
                key = currentKey
                value = currentValue
            }
        }

        posMap.remove(key)
        route.add(key)

        // A virtual previous point just left of the start makes the first step favour heading
        // right: a candidate directly to the right gives an angle of π.
        var lastStartPoint = PointF(value.x - 0.01F, value.y)
        var lastStartNode = value

        // Reused each round: angles of the remaining points, and distances of the near candidates
        // found.
        val angleMap = HashMap<Double, String>(posMap.size)
        val distanceMap = HashMap<String, Double>()

        while (posMap.isNotEmpty()) {
            angleMap.clear()
            posMap.forEach { (k, v) ->
                angleMap[angle(lastStartPoint, lastStartNode, v)] = k
            }
            // Sorted from largest to smallest, so the first is the straightest continuation and
            // later ones turn away more and more.
            val sortedAngleKeys = angleMap.keys.sortedDescending()
            val largestAngle = sortedAngleKeys.first()
            val largestAngleNodeId = angleMap[largestAngle]!!
            val largestAngleNode = posMap[largestAngleNodeId]!!
            val largestAngleNodeDistance = distance(lastStartNode, largestAngleNode)

            // 最大の角度と十分近い角度の頂点のうち，移動距離が小さいものを候補とする
            distanceMap.clear()
            // Because the angles are sorted, the loop stops at the first one more than π/6 away
            // from the largest.
            for (i in 1 until sortedAngleKeys.size) {
                val angle = sortedAngleKeys[i]
                val diff = Math.abs(angle - largestAngle)
                if (!(diff <= PI / 6)) break

                // The weight falls from 1 at no difference to 0.3 at π/6, so a point that turns
                // further must be much closer to qualify. Example: largest angle 3.0 and this one
                // 2.8 give diff 0.2 and weight about (1 − 0.382) × 0.7 + 0.3 ≈ 0.733; if the best
                // node is 0.2 away, this one must be within about 0.147.
                val weight = (1 - diff / (PI / 6)) * 0.7 + 0.3
                val angleNodeId = angleMap[angle]!!
                val angleNode = posMap[angleNodeId]!!
                val distance = distance(lastStartNode, angleNode)
                val isSignificantlyNear = distance <= weight * largestAngleNodeDistance
                if (isSignificantlyNear) {
                    distanceMap[angleNodeId] = distance
                }
            }

            // 角度最大の点と近接する頂点が存在する場合は，その近接点をすべて処理
            val orderedNearIds = distanceMap.keys.sortedWith(DistanceComparator(distanceMap))
            for (nearId in orderedNearIds) {
                posMap.remove(nearId)
                route.add(nearId)
            }

            // 角度最大の点を処理
            posMap.remove(largestAngleNodeId)
            route.add(largestAngleNodeId)

            // The next direction is measured from the old node to the largest-angle node; near
            // nodes visited on the way do not change it.
            lastStartPoint = lastStartNode
            lastStartNode = largestAngleNode
            // Logs how many points have been routed after the start.
            Logger.debug(tag, (route.size - 1).toString())
        }

        return route
    }

    /**
     * Orders ids by ascending distance taken from the given map.
     */
    private class DistanceComparator(private val distances: HashMap<String, Double>) : Comparator<String> {
        override fun compare(o1: String, o2: String): Int {
            return compareValues(distances[o1], distances[o2])
        }
    }
}
