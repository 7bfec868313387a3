/*
 * Lists items fetched from the remote API and lets the user register a new one by typing a
 * container or truck code. updateItemList fills itemList asynchronously, then passes it to
 * MyViewAdapter through updateRecyclerView, which also stops the swipe-refresh spinner. The list
 * is reloaded on creation, on each swipe and whenever the activity restarts. Tapping a row and
 * successfully registering a code both lead to startCamera, which passes the item as JSON together
 * with the username and devicename extras this activity received.
 */
package br.com.calravio.app.transcapfotos

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.calravio.app.transcapfotos.databinding.ActivityItemBinding
import br.com.calravio.app.transcapfotos.databinding.ItemBinding
import br.com.calravio.app.transcapfotos.model.Item
import br.com.calravio.app.transcapfotos.model.retrofit.RetrofitConfig
import com.google.gson.Gson
import java.util.ArrayList
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ItemActivity : AppCompatActivity() {

    private lateinit var binding: ActivityItemBinding
    /**
     * The activity's copy of the last fetched list; the adapter keeps its own list and receives
     * these entries through addAll.
     */
    private val itemList = ArrayList<Item>()
    private var rcv: RecyclerView? = null
    private lateinit var rcvAdapter: MyViewAdapter
    private lateinit var rcvManager: RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityItemBinding.inflate(layoutInflater)
        setContentView(binding.root)

        rcvManager = LinearLayoutManager(this)
        rcvAdapter = MyViewAdapter()
        rcv = findViewById<RecyclerView>(R.id.rcvItens).apply {
            setHasFixedSize(true)
            layoutManager = rcvManager
            adapter = rcvAdapter
        }

        updateItemList()

        binding.btRegistrar.setOnClickListener {
            itemRegister()
        }

        binding.swipeContainer.setOnRefreshListener {
            updateItemList()
        }
        binding.swipeContainer.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
    }


    // === SYSTEM FUNCTIONS ===
    override fun onRestart() {
        super.onRestart()
        updateItemList()
    }


    // === FUNCTIONS ===
    private fun startCamera(item: Item) {
        // The Item is serialized with Gson because CameraActivity decodes it from the "item"
        // string extra.
        val intent = Intent(this, CameraActivity::class.java).apply {
            putExtra("username", getIntent().extras?.getString("username"))
            putExtra("devicename", getIntent().extras?.getString("devicename"))
            putExtra("item", Gson().toJson(item))
        }

        startActivity(intent)
    }

    private fun itemRegister() {
        // Using the fixed Locale.US keeps the uppercasing independent of the device language.
        val codigo = binding.edCodigo.text.toString().uppercase(Locale.US)

        // Four letters plus seven digits, such as ABCD1234567, is a container. Three letters
        // followed by digit, letter, two digits (ABC1D23) or by four digits (ABC1234) is a truck.
        // Anything else, including blank input, becomes N/A.
        val tipo = if (codigo.matches(Regex("[a-zA-Z]{4}\\d{7}"))) {
            "CONTAINER"
        } else if (codigo.matches(Regex("[a-zA-Z]{3}\\d[a-zA-Z]\\d{2}")) || codigo.matches(Regex("[a-zA-Z]{3}\\d{4}"))) {
            "CAMINHAO"
        } else {
            "N/A"
        }

        // Only a recognized code reaches the API; N/A skips the network call and shows the failure
        // toast directly.
        if (tipo != "N/A") {
            val call = RetrofitConfig.fotosAPIv2().item(codigo, tipo)
            call.enqueue(object: Callback<Item?> {
                override fun onResponse(call: Call<Item?>, response: Response<Item?>) {
                    if (response.isSuccessful) {
                        // A successful response with an empty body does nothing and shows no
                        // toast.
                        response.body()?.let {
                            startCamera(it)
                        }
                    } else {
                        Toast.makeText(this@ItemActivity, getString(R.string.toast_register_fail), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<Item?>, t: Throwable) {
                    Toast.makeText(this@ItemActivity, getString(R.string.toast_register_fail), Toast.LENGTH_SHORT).show()
                }
            })
        } else {
            Toast.makeText(this, getString(R.string.toast_register_fail), Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateItemList() {
        // Clearing before the request means a failed fetch shows an empty list instead of the
        // previous entries.
        itemList.clear()

        val call = RetrofitConfig.fotosAPIv2().itens()
        call.enqueue(object: Callback<List<Item>> {
            override fun onResponse(call: Call<List<Item>>, response: Response<List<Item>>) {
                if (response.isSuccessful) {
                    itemList.clear()
                    itemList.addAll(response.body()!!)
                } else {
                    Toast.makeText(this@ItemActivity, getString(R.string.toast_itemList_update_error), Toast.LENGTH_SHORT).show()
                }

                // Called on both success and failure so the swipe-refresh indicator is always
                // turned off.
                updateRecyclerView()
            }

            override fun onFailure(call: Call<List<Item>>, t: Throwable) {
                Toast.makeText(this@ItemActivity, getString(R.string.toast_itemList_update_error), Toast.LENGTH_SHORT).show()

                updateRecyclerView()
            }})
    }

    /**
     * Replaces the adapter contents wholesale; clear and addAll each trigger a full
     * notifyDataSetChanged.
     */
    private fun updateRecyclerView() {
        rcvAdapter.clear()
        rcvAdapter.addAll(itemList)
        binding.swipeContainer.isRefreshing = false
    }


    // === INNER CLASS ===
    inner class MyViewAdapter (private val list: ArrayList<Item> = ArrayList() ): RecyclerView.Adapter<MyViewAdapter.MyViewHolder>() {

        /**
         * Holds whichever row binding was created or bound last, shared across all holders, so it
         * is valid only right after being assigned.
         */
        private var _binding : ItemBinding? = null
        private val binding get() = _binding!!

        inner class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            _binding = ItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return MyViewHolder(binding.root)
        }

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Recycled holders must be bound through their own view
            _binding = ItemBinding.bind(holder.itemView)
            binding.tvCodigo.text = list[position].codigo
            binding.tvCliente.text = list[position].cliente.nome_encurtado
            binding.tvFotos.text = getString(R.string.tv_fotos, list[position].fotos)

            // The listener captures position at bind time and opens the camera for that entry.
            binding.root.setOnClickListener {
                startCamera(list[position])
            }
        }

        fun clear() {
            this.list.clear()
            notifyDataSetChanged()
        }

        /**
         * Appends without removing anything, so callers clear first to avoid duplicates.
         */
        fun addAll(list: List<Item>) {
            this.list.addAll(list)
            notifyDataSetChanged()
        }
    }
}
