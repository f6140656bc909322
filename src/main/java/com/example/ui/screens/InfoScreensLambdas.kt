/*
 * Supplies the shared composable content for the guide, rules and technical-notes screens: two
 * long text bodies, a title and the toolbar icons. The section lambdas emit a banner followed by
 * InfoSectionCard calls with no layout wrapper of their own, so the caller's scope decides how
 * they stack. The Indonesian copy is written as literals rather than string resources, while the
 * back icon takes its description from a resource. As object vals, each lambda is allocated once
 * and reused across recompositions.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.R
import com.example.ui.theme.schoolCoral

/**
 * Composable lambdas used by the info screens (guide, rules, technical
 * notes). Each is created once and shared.
 */
internal object InfoScreensLambdas {
    /**
     * Emits one SchoolInfoBanner and five InfoSectionCards in a fixed order. Each body joins its
     * bullet lines with \n so every bullet renders on its own line. The section numbers are part
     * of the title literals, so reordering cards means editing those strings by hand.
     */
    internal val guideSections: @Composable () -> Unit = {
        SchoolInfoBanner(
            title = "Panduan Siswa CBT Sekolah Harapan Bangsa",
            subtitle = "Ikuti langkah berikut agar ujian berjalan lancar"
        )

        InfoSectionCard(
            title = "1. Persiapan Sebelum Mulai",
            body = "• Pastikan baterai HP minimal 20% atau terhubung ke pengisi daya.\n" +
                "• Gunakan jaringan Wi-Fi sekolah atau paket data yang stabil.\n" +
                "• Tutup aplikasi lain yang berpotensi memunculkan notifikasi pop-up."
        )

        InfoSectionCard(
            title = "2. Login dan Pengerjaan Soal",
            body = "• Setujui ketentuan aplikasi saat pertama kali membuka aplikasi, lalu pada halaman utama tekan MULAI UJIAN.\n" +
                "• Login menggunakan akun siswa resmi Anda di website CBT sekolah.\n" +
                "• Kerjakan soal dan perhatikan timer ujian yang tampil pada halaman CBT."
        )

        InfoSectionCard(
            title = "3. Mengambil Foto Jawaban Essay",
            body = "• Tekan tombol kamera pada soal essay di halaman CBT.\n" +
                "• Jika izin kamera sudah disetujui saat pembukaan awal, kamera langsung aktif di halaman ujian; jika belum, setujui dialog izin kamera Android.\n" +
                "• Ambil foto yang jelas, periksa pratinjau, lalu kirim menggunakan tombol unggah halaman CBT."
        )

        InfoSectionCard(
            title = "4. Jika Koneksi Internet Terputus",
            body = "• JANGAN menutup paksa aplikasi atau menghapus data aplikasi.\n" +
                "• Periksa jaringan Wi-Fi/data Anda lalu tekan COBA LAGI.\n" +
                "• Sesi login dan cookie Anda tetap dipertahankan oleh browser CBT."
        )

        InfoSectionCard(
            title = "5. Mode Sematkan Layar & Proteksi Browser",
            body = "Sesuai persetujuan awal penggunaan aplikasi:\n" +
                "• Pilih 'Mengerti/Oke' saat Android menanyakan konfirmasi penyematan layar ketika ujian dimulai.\n" +
                "• Browser ujian dilengkapi proteksi Extraordinary CBT Extensions (pemblokiran tab/pop-up baru, tautan eksternal, salin-tempel, cetak, dan pintasan terlarang).\n" +
                "• Untuk melepas sematan setelah ujian selesai, gunakan kombinasi tombol/gestur standar HP Anda (biasanya tahan tombol Kembali + Recents, atau usap dari bawah lalu tahan)."
        )
    }

    /**
     * Follows the same banner-then-cards pattern as guideSections, with two cards: numbered
     * duties, then bulleted system warnings. This lambda only renders that text; it does not
     * trigger any dialog or logging itself.
     */
    internal val rulesSections: @Composable () -> Unit = {
        SchoolInfoBanner(
            title = "Tata Tertib CBT Berbasis HP Pribadi",
            subtitle = "Sekolah Harapan Bangsa"
        )

        InfoSectionCard(
            title = "Kewajiban Peserta Ujian",
            body = "1. Peserta wajib menggunakan aplikasi resmi CBT Sekolah Harapan Bangsa selama ujian.\n" +
                "2. Peserta dilarang membuka aplikasi lain, browser lain, aplikasi pesan, atau mencari jawaban di luar halaman CBT.\n" +
                "3. Peserta dilarang mengambil tangkapan layar (screenshot), merekam layar, atau menggunakan mode layar terpisah (split-screen).\n" +
                "4. Gunakan fitur kamera hanya ketika halaman ujian meminta foto jawaban essay.\n" +
                "5. Apabila terjadi kendala teknis atau gangguan mendadak, segera laporkan kepada pengawas ruang ujian."
        )

        InfoSectionCard(
            title = "Peringatan & Pencatatan Sistem",
            body = "• Perpindahan ke luar aplikasi atau kehilangan fokus tanpa alasan sistem resmi akan memunculkan dialog PERHATIAN! dan tercatat pada log pengawasan lokal.\n" +
                "• Penggunaan kamera resmi untuk soal essay, pemilih foto, dan keyboard Android TIDAK dianggap sebagai pelanggaran."
        )
    }

    /**
     * A plain literal Text with no style of its own, so it takes whatever LocalTextStyle the
     * caller provides.
     */
    internal val technicalNotesTitle: @Composable () -> Unit = { Text("Catatan Teknis Ujian") }

    /**
     * Uses the AutoMirrored arrow, which flips in right-to-left layouts, with a description from a
     * string resource.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.cd_back_button)
        )
    }

    /**
     * Delete icon tinted schoolCoral. Unlike the back icon, its description is a literal string,
     * so it is not localized through resources.
     */
    internal val clearLogsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = "Bersihkan catatan lokal",
            tint = schoolCoral
        )
    }
}
