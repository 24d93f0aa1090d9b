/*
 * Caches Product instances by id in a process-wide map, so every lookup of one id returns the same
 * object.
 */
package com.elvavia.purchasemanager

import com.elvavia.purchasemanager.models.Product

class ProductManager
{
	companion object
	{
		private val productMap = HashMap<String, Product>()

		fun getProduct(id: String): Product
		{
			return if (productMap.containsKey(id)) productMap[id]!! else {
				val product = Product(id)
				productMap[id] = product
				product
			}
		}
	}
}
