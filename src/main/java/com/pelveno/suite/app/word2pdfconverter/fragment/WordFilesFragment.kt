/*
 * Lists the Word files under external storage in a three-column grid, and searches again on each
 * change of the activity's search bar and on each resume. A search runs as a WordFilesSearchTask
 * through the Backend: its start empties the grid, each batch of results is merged in by name, and
 * its end shows the empty notice if nothing came. The adapter hands taps to convert, which starts
 * ConversionActivity, and changes of selection to onSelectionChanged.
 */
package com.pelveno.suite.app.word2pdfconverter.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelveno.suite.app.word2pdfconverter.ConversionActivity
import com.pelveno.suite.app.word2pdfconverter.R
import com.pelveno.suite.app.word2pdfconverter.backend.word.WordFilesSearchTask
import com.pelveno.suite.app.word2pdfconverter.extensions.abbreviateName
import com.pelveno.suite.app.word2pdfconverter.extensions.gone
import com.pelveno.suite.app.word2pdfconverter.extensions.isPremiumUser
import com.pelveno.suite.app.word2pdfconverter.extensions.show
import com.pelveno.suite.app.word2pdfconverter.extensions.showPremiumDialog
import com.pelveno.suite.word2pdfconverter.backend.Backend
import com.pelveno.suite.word2pdfconverter.backend.WordFile
import java.io.File

/**
 * The Word files on storage, filtered by the activity's search bar. A tap converts a file; a
 * premium user long-presses to select several and converts them with one button.
 */
class WordFilesFragment : Fragment() {

    /**
     * Kept so onDestroyView can take this watcher off the activity's search bar, which outlives
     * the fragment's view.
     */
    private var textChangedListener: TextWatcher? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_word_files, container, false)

        textChangedListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Typed text searches with acceptWholeCachedResults false; onCreateView and
                // onResume pass true.
                search(view, false)
            }
            override fun afterTextChanged(s: Editable) {}
        }
        getSearchBar().addTextChangedListener(textChangedListener)

        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = GridLayoutManager(activity, 3)
            // The grid starts empty and the first search fills it; the lambdas send a tap to
            // convert and a change of selection to onSelectionChanged.
            adapter = WordFileAdapter(ArrayList(), { convert(it) }, { onSelectionChanged(view, it) })
        }
        view.findViewById<View>(R.id.convertSelected).setOnClickListener {
            // selected is a LinkedHashSet, so files are converted in the order they were picked.
            convert(getAdapter(view).selected.toList())
        }

        search(view, true)
        return view
    }

    override fun onResume() {
        super.onResume()
        // On first display this runs right after the search in onCreateView, so two searches
        // start.
        search(view!!, true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, every new view of this fragment would add one more watcher to the same
        // search bar.
        if (textChangedListener != null) getSearchBar().removeTextChangedListener(textChangedListener)
    }

    private fun getSearchBar() = activity!!.findViewById<EditText>(R.id.query)

    private fun getAdapter(rootView: View) = rootView.findViewById<RecyclerView>(R.id.recyclerView).adapter as WordFileAdapter

    private fun search(rootView: View, acceptWholeCachedResults: Boolean) {
        val task = WordFilesSearchTask()
        task.query = getSearchBar().text.toString()
        task.root = Environment.getExternalStorageDirectory()
        task.acceptWholeCachedResults = acceptWholeCachedResults
        task.onStart = {
            getAdapter(rootView).itens.clear()
            getAdapter(rootView).notifyDataSetChanged()
            rootView.findViewById<ProgressBar>(R.id.progressBar).show()
            rootView.findViewById<View>(R.id.noResults).gone()
        }
        // Results may come in several batches; each is merged into what is already shown.
        task.onResult = { handleNewFiles(it, rootView) }
        task.onComplete = {
            rootView.findViewById<ProgressBar>(R.id.progressBar).gone()
            if (getAdapter(rootView).itens.isEmpty()) rootView.findViewById<View>(R.id.noResults).show()
        }
        Backend.sharedInstance.searchWordFiles(task)
    }

    /**
     * Merges a batch into the list without repeats, sorted by file name.
     */
    private fun handleNewFiles(newFiles: List<WordFile>, rootView: View) {
        val adapter = getAdapter(rootView)
        val itens = ArrayList(adapter.itens)
        // contains goes by WordFile's equals, so a file already shown is not added twice; the
        // filter checks only the list as it was before this batch.
        newFiles.filterNot { itens.contains(it) }.forEach { itens.add(it) }
        // Example: with a.doc shown and a batch of c.doc and b.docx, the grid becomes a.doc,
        // b.docx, c.doc.
        itens.sortBy { it.file.name }
        adapter.itens = itens
        adapter.notifyDataSetChanged()
    }

    /**
     * Only a premium user selects; a long press of anyone else offers the upgrade.
     */
    private fun onSelectionChanged(rootView: View, adapter: WordFileAdapter): Boolean {
        // Returning false makes the adapter's toggle undo the change, so the selection stays empty
        // for a non-premium user.
        if (!activity!!.isPremiumUser()) {
            (activity as AppCompatActivity).showPremiumDialog()
            return false
        }
        // The button is shown only while at least one file is selected.
        rootView.findViewById<View>(R.id.convertSelected).visibility =
            if (adapter.selected.isEmpty()) View.GONE else View.VISIBLE
        return true
    }

    private fun convert(files: List<File>) {
        val intent = Intent(activity, ConversionActivity::class.java)
        // Wrapped in an ArrayList because ConversionActivity reads the extra back as
        // ArrayList<File>.
        intent.putExtra(ConversionActivity.ARG_FILES, ArrayList(files))
        startActivity(intent)
    }

    /**
     * A tap converts the file, or toggles it while a selection is open; a long press toggles it
     * when onSelectionChanged allows.
     */
    class WordFileAdapter(
        var itens: ArrayList<WordFile>,
        private val onConvert: (List<File>) -> Unit,
        private val onSelectionChanged: (WordFileAdapter) -> Boolean
    ) : RecyclerView.Adapter<WordFileAdapter.ViewHolder>() {

        /**
         * Keyed by File, not by position, so a selection survives the re-sorting in
         * handleNewFiles.
         */
        val selected = LinkedHashSet<File>()

        class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.name)
            val imageView: ImageView = v.findViewById(R.id.image)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.pdffile_list_item, parent, false))

        override fun getItemCount() = itens.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val file = itens[position].file
            holder.name.text = file.abbreviateName(25)
            holder.imageView.setImageResource(R.drawable.ic_word_file)
            holder.itemView.setBackgroundColor(
                if (file in selected) ContextCompat.getColor(holder.itemView.context, R.color.selectedItem) else Color.TRANSPARENT
            )
            holder.itemView.setOnClickListener {
                if (selected.isEmpty()) onConvert(listOf(file)) else toggle(file)
            }
            holder.itemView.setOnLongClickListener {
                toggle(file)
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }

        private fun toggle(file: File) {
            if (!selected.remove(file)) selected.add(file)
            // Example: a non-premium long press adds a.doc, the callback refuses, and a.doc is
            // removed again; for a premium user it stays.
            if (!onSelectionChanged(this)) selected.remove(file)
            notifyDataSetChanged()
        }
    }
}
