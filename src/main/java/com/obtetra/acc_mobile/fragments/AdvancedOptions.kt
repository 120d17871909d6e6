/*
 * Shows the advanced options screen by inflating a data-bound layout and binding it to a view
 * model scoped to the host activity.
 */
package com.obtetra.acc_mobile.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.obtetra.acc_mobile.databinding.AdvancedOptionsFragmentBinding
import com.obtetra.acc_mobile.viewModels.AdvancedOptionsViewModel

class AdvancedOptions : Fragment() {

    private lateinit var viewModel: AdvancedOptionsViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding= AdvancedOptionsFragmentBinding.inflate(inflater,container,false)
        binding.viewModel=viewModel
        return binding.root
    }

    /**
     * Runs before onCreateView, so the lateinit viewModel is already set when the binding reads
     * it; with no attached activity this throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Scoping the provider to the activity lets other users of that activity share this
            // same instance.
            viewModel = ViewModelProvider(it).get(AdvancedOptionsViewModel::class.java) ?: throw Exception("Invalid Activity")
        } ?: throw Exception("Invalid Activity")
    }

    companion object {
        fun newInstance() = AdvancedOptions()
    }

}
